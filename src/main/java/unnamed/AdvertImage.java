/*
 * Renders text adverts as images for the image/advert type. encode writes the width, banner height
 * and advert text as int, int and UTF, and decode reads them back in that order before drawing.
 * The image is white. A black strip holding the localized title runs down the left edge, and the
 * text is wrapped, centered and underlined to its right.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

final class AdvertImage extends ImageDecoder {
  /**
   * Localized title drawn on the side of the advert.
   */
  private static final String advertTitle = Localizer.getInstance().getString("MSG_ADVERT_TITLE", "AD");

  public final Enumeration getMimeTypes() {
    Vector mimeTypes = new Vector(1);

    mimeTypes.addElement("image/advert");

    return mimeTypes.elements();
  }

  /**
   * Returns this same instance, since decoding keeps no per-call state.
   */
  public final ImageDecoder createDecoder() {
    return this;
  }

  public static InputStream encode(int width, int bannerHeight, String adSource) {
    try {
      ByteBufferStream imageBuffer = new ByteBufferStream((byte) 0);
      DataOutputStream out = new DataOutputStream(imageBuffer);

      out.writeInt(width);
      out.writeInt(bannerHeight);
      out.writeUTF(adSource);

      // Exposes only the size() bytes actually written, not the whole backing buffer.
      return new ByteArrayInputStream(imageBuffer.getBuffer(), 0, imageBuffer.size());
    }
    catch (IOException ioe) {
      // rethrow throws the IOException unchanged as an undeclared exception and never returns.
      throw rethrow(ioe);
    }
  }

  public final Image decode(InputStream input) throws IOException {
    DataInputStream in = new DataInputStream(input);

    int width = in.readInt();
    int bannerHeight = in.readInt();
    String adSource = in.readUTF();

    return renderAdvert(width, bannerHeight, adSource);
  }

  private static Image renderAdvert(int width, int bannerHeight, String advertSource) {
    Image ad;
    Image advert;
    int adTitleHeight;
    Graphics imageGraphics;
    TextUtils formatter;

    // Title strip height is one large-font line plus two pixels.
    adTitleHeight = largeFont.getHeight() + 2;

    ad = Image.createImage(bannerHeight, adTitleHeight);
    imageGraphics = ad.getGraphics();

    imageGraphics.setColor(0x000000);
    imageGraphics.fillRect(0, 0, bannerHeight, adTitleHeight);
    imageGraphics.setColor(0x00ffffff);

    largeFont.drawText(imageGraphics, advertTitle,
        bannerHeight / 2, adTitleHeight / 2, Graphics.HCENTER | Graphics.VCENTER);

    advert = Image.createImage(width, bannerHeight);
    imageGraphics = advert.getGraphics();

    imageGraphics.setColor(0x00ffffff);
    imageGraphics.fillRect(0, 0, width, bannerHeight);
    // The strip is bannerHeight wide and adTitleHeight tall. Turning it by 270 degrees makes an
    // adTitleHeight-wide column at the left, so the text area is width minus adTitleHeight.
    imageGraphics.drawRegion(ad, 0, 0, bannerHeight, adTitleHeight, Sprite.TRANS_ROT270, 0, 0, 0);

    formatter = new TextUtils(advertSource);

    TextUtils.wrapText(formatter.text, formatter.lines, smallFont, width - adTitleHeight, 2);

    int lineHeight = smallFont.getHeight();
    int underlineOffset = smallFont.getAscent() + 1;
    int linesShown = formatter.lines.size();

    for (int i = 0; i < linesShown; i++) {
      String line = (String) formatter.lines.elementAt(i);
      int stringWidth = smallFont.stringWidth(line);
      // This is the center of the area right of the title column. For example, width 200 and title
      // height 16 give 16 + 92 = 108.
      int x = adTitleHeight + ((width - adTitleHeight) / 2);
      int y = (i * bannerHeight / linesShown) + ((bannerHeight / linesShown) / 2) - (lineHeight / 2);

      imageGraphics.setColor(0x000000cc);

      smallFont.drawText(imageGraphics, line, x, y, Graphics.TOP | Graphics.HCENTER);

      // The underline sits one pixel below the ascent and spans the measured text width around x.
      imageGraphics.drawLine(x - stringWidth / 2, y + underlineOffset, x + stringWidth / 2, y + underlineOffset);
    }

    return advert;
  }

  /**
   * Throws a checked exception without declaring it.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  private static final FontFace largeFont;
  private static final FontFace smallFont;

  static {
    largeFont = FontCache.getFont("default", 1, 12);
    smallFont = FontCache.getFont("default", 0, 14);
    FontCache.getFont("default", 0, 16);
  }
}
