package unnamed;

/**
 * Takes the progress of a download or an extraction.
 */
public interface ProgressListener {
	void setSize(int width, int height, int flags);

	void reportError(int errorCode, Exception exc);
}
