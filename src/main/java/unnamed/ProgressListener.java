package unnamed;

/**
 * Takes the progress of a download or an extraction.
 */
public interface ProgressListener {
	void reportProgress(int bytes, int percent, int total);

	/**
	 * Exceptions thrown from here are caught and logged by SuiteDownloader.reportError.
	 */
	void reportError(int errorCode, Exception exc);
}
