package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Installs a widget suite from its descriptor.
 */
public interface Installer {
	void loadProperties(Properties properties, int flags);

	int getCount();

	String getMimeType();

	String getUrl();

	Object parseTo(InputStream reader, ProgressListener globals) throws IOException;

	boolean isReady();

	String getLabel();
}
