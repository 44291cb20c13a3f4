package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.AlertType;

/**
 * Static class for enforcing security policy.
 */
public final class SecurityPolicy {

	private SecurityPolicy() {
	}

	private static final String httpInfoMessage = Localizer.getInstance()
			.getString("MSG_HTTP_INFORMATION");

	/**
	 * -1 until asked, then 1 for granted or 0 for refused. The answer holds for the rest of the
	 * run, and a refusal is stored nowhere else.
	 */
	private static int permissionState = -1;

	/**
	 * Asks the user once whether HTTP requests may be made; a positive answer
	 * is remembered in a file.
	 * 
	 * @return true if the user accepts to carry HTTP requests
	 */
	private static boolean checkInternetPermission() {
		if (permissionState == -1) {
			boolean valid;
			try {
				// An existing file counts as earlier consent, whatever its content.
				valid = FileManager.exists("/var/permissions.txt");
			} catch (final IOException e) {
				// When the file cannot be checked, there is no consent, so the user is asked.
				valid = false;
				Log.error(e);
			}
			if (valid) {
				permissionState = 1;
			} else {
				permissionState = Platform.showConfirm(httpInfoMessage,
						AlertType.INFO) ? 1 : 0;
				if (permissionState != 0)
					try {
						final CrlfWriter uw = FileManager.openWriter(
								"/var/permissions.txt", "UTF-8");
						uw.write("blanket");
						uw.close();
					} catch (final IOException e) {
						Log.error(e);
					}
			}
		}
		return permissionState != 0;
	}

	private static final boolean isRootWidget() {
		final WidgetSuite ext = WidgetRegistry.getInstance().getCurrentSuite();
		// With no current suite, the caller is treated as root.
		return ext == null || ext.root;
	}

	/**
	 * Asks permission for doing a certain operation.
	 * 
	 * @param permission
	 *            name of the requested permission
	 * @param sourceId
	 *            where permission request is initiated
	 * @throws SecurityException
	 *             if permission is not granted
	 */
	public static void checkPermission(final String permission,
			final Object sourceId) {
		// Unknown permission names pass without any check.
		if ("com.solvarex.mobin.io.FileSystem.file.read".equals(permission)
				|| "com.solvarex.mobin.io.FileSystem.file.write".equals(permission)) {
			if (!isRootWidget())
				throw new SecurityException("Unauthorized file access ("
						+ sourceId + ")");
		} else if ("com.solvarex.mobin.net.HttpClient.connect".equals(permission)) {
			// Without a localized notice, HTTP access is allowed without asking.
			if (httpInfoMessage != null && !checkInternetPermission())
				throw new SecurityException("Unauthorized Internet access");
		} else if ("com.solvarex.mobin.script.ScriptEngine.api.invoke".equals(permission)) {
			if (!isRootWidget())
				throw new SecurityException("Unauthorized API invocation ("
						+ sourceId + ")");
		} else if ("com.solvarex.mobin.lcdui.Factory.object.create".equals(permission)) {
			if (!isRootWidget())
				throw new SecurityException(
						"Unauthorized object type creation (" + sourceId + ")");
		}
	}

}
