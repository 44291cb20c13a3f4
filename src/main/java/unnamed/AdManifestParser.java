/*
 * Parses an XML ad manifest from a file, using itself as the event handler, and gathers ad data
 * into four public vectors. startElement records ad keys, sources of image/ media, texts of text/
 * media and link URLs. endElement pads the link list so each finished ad has one link entry.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Reads an ad manifest and collects the keys, image sources, texts and links
 * of its ads.
 */
final class AdManifestParser extends NullHandler {

	private int adCount;

	public Vector adKeys, imageUrls, texts, links;

	public AdManifestParser(final String fileName) throws IOException {
		this.adCount = 0;
		this.adKeys = new Vector(1, 1);
		this.imageUrls = new Vector(1, 1);
		this.texts = new Vector(1, 1);
		this.links = new Vector(1, 1);
		final InputStream in = FileManager.openInputStream(fileName);
		try {
			new XmlParser().parseTo(in, this);
		} catch (final WrappedException we) {
			// Parser failures arrive wrapped and leave as an IOException carrying the wrapped
			// message; the finally block closes the stream on both paths.
			throw new IOException("XML parsing error ("
					+ we.getMessage() + ")");
		} finally {
			in.close();
		}
	}

	public final void startElement(final String qName, final ParamTable atts) {

		if (qName.equals("ad")) {
			final String adKey = atts.getValue("key");
			// Keys are optional, so adKeys can be shorter than the ad count while links stay one
			// per ad.
			if (adKey != null)
				adKeys.addElement(adKey);

			++adCount;
		} else if (qName.equals("media")) {
			final String mimeType = atts.getValue("content-type");
			if (mimeType.startsWith("image/"))
				imageUrls.addElement(atts.getValue("src"));

			if (mimeType.startsWith("text/"))
				texts.addElement(atts.getValue("text"));
		} else if (qName.equals("link"))
			links.addElement(atts.getValue("url"));
	}

	public final void endElement(final String qName) {
		if (qName.equals("ad")) {
			// An ad without a link gets an empty one.
			if (links.size() < adCount)
				links.addElement("");
		}
	}

}
