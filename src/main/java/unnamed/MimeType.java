package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Value object representing a content type string.
 */
public final class MimeType {
	/* Base type */
	private String baseType;
	/* Type parameters */
	private Properties parameters = new Properties((byte) 0);
	
	/**
	 * Constructs a content type value object from the given content type string.
	 * @param contentType A content type string.
	 */
	public MimeType(String contentType) {
		parseParameters(contentType);
	}
	
	/**
	 * Parses the base type and the type parameters.
	 */
	private void parseParameters(String contentType) {
		// The first segment before ';' is the base type and each later one must be name=value. For
		// example, "text/html; charset=utf-8" gives base "text/html" and charset "utf-8". An empty
		// string leaves the base type null.
		int length = contentType.length();
		for (int i = 0; i < length; ) {
			int newPos = contentType.indexOf(';', i);
			if (newPos == -1) {
				newPos = length;
			}
			if (baseType == null) {
				baseType = contentType.substring(i, newPos).trim();
			} else {
				int eqPos = contentType.indexOf('=', i);
				// The '=' found may belong to a later segment, so one past this segment's ';'
				// counts as missing.
				if ((eqPos == -1) || (eqPos > newPos)) {
					throw new IllegalArgumentException("Invalid content type (" + contentType + ")");
				}
				String name = contentType.substring(i, eqPos).trim();
				String param = contentType.substring(eqPos + 1, newPos);
				// Names are trimmed and lower-cased, but values keep their spaces. A repeated name
				// keeps its last value.
				parameters.put(name.toLowerCase(), param);
			}
			i = newPos + 1;
		}
	}
	
	/**
	 * Registered type set.
	 */
	private static final ObjectSet registeredTypes = new ObjectSet();
	
	/* Extension -> content type lookup table */
	private static final Hashtable extensionToMime = new Hashtable();
	
	static {
		/* Text types */
		registerType("text/plain");
		registerType("application/xml");
		registerExtensions("text/plain", new String[] {"txt"});
		registerExtensions("text/html", new String[] {"htm", "html"});
		registerExtensions("text/wml", new String[] {"wml"});
		registerExtensions("application/xml", new String[] {"xml"});
		/* Images */
		String[] imageTypes = ImageCodecRegistry.getSupportedTypes();
		for (int i = 0; i < imageTypes.length; i++) {
			registerType(imageTypes[i]);
		}
		registerExtensions("image/jpeg", new String[] {"jpg", "jpeg", "jpe"});
		registerExtensions("image/gif", new String[] {"gif"});
		registerExtensions("image/png", new String[] {"png"});
		/* Audio/Video */
		registerExtensions("video/mpeg", new String[] {"mpg", "mpeg", "mpe"});
		registerExtensions("video/mp4", new String[] {"mp4", "mpg4", "mpeg4"});
		registerExtensions("video/3gpp", new String[] {"3gp", "3gpp"});
		registerExtensions("audio/midi", new String[] {"mid", "midi"});
		registerExtensions("audio/x-wav", new String[] {"wav"});
		registerExtensions("audio/mp3", new String[] {"mp3", "mpg3", "mpeg3"});
	}
	
	/**
	 * Registers a media type.
	 */
	public static void registerType(String mediaType) {
		registeredTypes.addElement(mediaType);
	}
	
	/**
	 * Register extensions for a media type.
	 */
	private static void registerExtensions(String mediaType, String[] extensions) {
		for (int i = 0; i < extensions.length; i++) {
			// A repeated extension maps to the media type registered last.
			extensionToMime.put(extensions[i], mediaType);
		}
	}

	/**
	 * Returns registered media types.
	 * @see #registerType(String)
	 * @return A media type array.
	 */
	public static String[] getRegisteredTypes() {
		return (String[]) registeredTypes.toArray(new String[registeredTypes.size()]);
	}

	/**
	 * Computes the content type of a given file, using the given
	 * default main type.
	 * @param filename A file name.
	 * @param mainType A main MIME type (eg. "text", "image", etc.)
	 * @return A content type string (type/subtype).
	 */
	public static String getMimeType(String filename, String mainType) {
		/* Extract the file extension, ignoring a possible query string,
		 * starting from the end. */
		String fname = filename;
		int qPos = filename.indexOf('?');
		if (qPos == -1) {
			qPos = fname.length();
		}
		// Searching backwards from the query start, "a/b.png?v=1.2" yields "png". With no dot the
		// extension is "*".
		int dotPos = fname.lastIndexOf('.', qPos);
		String extension = (dotPos == -1)?
			"*"
			:fname.substring(dotPos + 1, qPos).toLowerCase();
		/* Lookup extension in registered extensions */
		String fileType = (String) extensionToMime.get(extension);
		if (fileType != null) {
			return fileType;
		}
		if (mainType.indexOf('/') != -1) {
			return mainType;
		}
		return mainType + "/" + extension;
	}
	
	/**
	 * Returns the main MIME type.
	 */
	public final String getBaseType() {
		return baseType;
	}
	
	/**
	 * Returns this content type's character encoding.
	 */
	public final String getCharset() {
		// A missing charset falls back to ISO-8859-1. Any value starting with UTF-8, in any case,
		// becomes exactly "UTF-8".
		String charset = parameters.getProperty("charset", "ISO-8859-1");
		if (charset.toUpperCase().startsWith("UTF-8")) {
			charset = "UTF-8";
		}
		return charset;
	}

	/**
	 * Serializes this content type.
	 * @return A content type string (type/subtype[;param=val]*)
	 */
	public final String toString() {
		StringBuffer result = new StringBuffer(baseType);
		// Parameters come out in the table's enumeration order with lower-cased names, so the
		// output can differ from the parsed input.
		for (Enumeration en = parameters.keys(); en.hasMoreElements();) {
			String name = (String) en.nextElement();
			String value = parameters.getProperty(name);
			result.append("; ").append(name).append('=').append(value);
			
 		}
		return result.toString();
	}
}
