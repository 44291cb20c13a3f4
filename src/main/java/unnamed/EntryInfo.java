package unnamed;

final class EntryInfo {
	public String name;
	public String path;
	public String label;
	public int type;
	public long size;
	public long lastModified;
	public long lastAccessed;
	public String owner;
}
