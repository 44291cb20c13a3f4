/*
 * Declares how a widget suite is installed: descriptor properties are loaded, space and paths
 * queried, then install reads the archive stream, reporting progress.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Installs a widget suite from its descriptor.
 */
public interface Installer {
	void loadProperties(Properties properties, int flags);

	int getMissingSpace();

	String getWarUrl();

	String getNotifyUrl();

	Object install(InputStream in, ProgressListener listener) throws IOException;

	boolean cancel();

	String getInstallPath();
}
