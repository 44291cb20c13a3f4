package unnamed;

final class FileCache extends LruCache {
	/* 2M bytes file system cache */
    FileCache() {
        super(2097152);
    }

    // Deletes the cached file of an evicted entry.
    public final void onEvict(Object aValue) {
        try {
            // An evicted entry's file under /var/cache is deleted; failures are logged, not
            // thrown.
            FileManager.deleteFile("/var/cache/" +
            		((EntryInfo)aValue).name);
        }
        catch (Exception e) {
        	Log.logError(e);
        }
    }
}
