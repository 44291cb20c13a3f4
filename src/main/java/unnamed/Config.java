package unnamed;

/**
 * The program's static settings, read before /config.properties is loaded.
 */
public final class Config {

	/**
	 * Root of the disk file system; null for the device's default root,
	 * "RMS" for the record store.
	 */
	public static String fileRoot = null;

	public static boolean touchEnabled = true;

	public static boolean pointerEnabled = true;

	public static boolean useBitmapFonts = false;

	public static boolean useNokiaFonts = false;

	/**
	 * Distance in pixels a pointer moves before a press becomes a drag.
	 */
	public static int dragThreshold = 8;

	/**
	 * Width the screen is scaled to in portrait and in landscape; 0 for none.
	 */
	public static int portraitLimit = 0;

	/**
	 * Same as portraitLimit, for landscape.
	 */
	public static int landscapeLimit = 0;

	/**
	 * Static settings only; no instances.
	 */
	private Config() {
	}
}
