package unnamed;

/**
 * An entry of a BinaryRecordReader: a name and a modification date.
 */
public final class RecordEntry extends TarEntry {
    /**
     * Stored exactly as given; setModDate does no range check.
     */
    public int modDate;

    public RecordEntry(String name) {
        super(name);
    }

    public final void setModDate(int modDate) {
        this.modDate = modDate;
    }
}
