/*
 * Paints an image at any size by keeping its corners and tiling its edges and middle between the
 * borders. ensureImage loads it once and records its original size, whose stretchable span becomes
 * the tile period. When a requested size exceeds what the current image covers, ensureCapacity
 * copies it into a larger image through PixelBuffers. paint runs both and then drawPatch. The two
 * static helpers build and multiply 3x4 matrices in 16.16 fixed point.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class StyledImage {
    private LazyImage source;

    /** Image for use as a style. */
    public Image image;

    /** The borders of the scalable image. */
    Rectangle borders;

    /** Width and height of the image. */
    private int imageWidth, imageHeight;

    /** Whether to leave the center of the image unfilled when stretching. */
    private boolean hollowCenter;

    public StyledImage(String uri, Rectangle borders, boolean hollowCenter) {
        this.source = new LazyImage(uri);
        this.image = null;
        // Stays -1 until ensureImage records the original size, which remains the tile period
        // after ensureCapacity grows the image.
        this.imageWidth = this.imageHeight = -1;
        this.borders = borders;
        this.hollowCenter = hollowCenter;
    }

    public final void stretchInto(PixelBuffer src, PixelBuffer dest) {
        drawPatch(src, src.width, src.height, dest, dest.width, dest.height);
    }

    /**
     * Draws the edges, then the middle, then the corners. src and dest must be an Image and a
     * Graphics, or two PixelBuffers, as drawSlice requires.
     */
    private void drawPatch(Object
                           src, int srcWidth, int srcHeight,
                           Object dest, int destWidth, int destHeight) {
        // Adjust destination rectangle if its size is too small for style
        int left = borders.left;
        int middleWidth = borders.top;
        int right = borders.right;
        int middleHeight = borders.bottom;
        // A target narrower than both side borders splits its width in proportion: left 4, right
        // 12 and destWidth 8 give left 2 and right 6, so pw is 0 and nothing is tiled across.
        if (destWidth < left + right) {
            // Have to choose between left and right edges
            left = left * destWidth / (left + right);
            right = destWidth - left;
        }
        if (destHeight < middleWidth + middleHeight) {
            // Have to choose between top and bottom edges
            middleWidth = middleWidth * destHeight / (middleWidth + middleHeight);
            middleHeight = destHeight - middleWidth;
        }

        // xl and yl are the original stretchable span, while mw and mh are the span of the image
        // being drawn, which is larger once ensureCapacity has grown it.
        int nl = imageWidth;
        int ml = imageHeight;
        int mw = srcWidth  - left - right;
        int mh = srcHeight - middleWidth - middleHeight;
        int pw = destWidth - left - right;
        int ph = destHeight - middleWidth - middleHeight;
        int xl = nl  - left - right;
        int yl = ml  - middleWidth - middleHeight;
        // The full tile size is mw rounded down to a multiple of xl, so xl 4 and mw 10 give ix 8.
        // It is zero when xl is zero or mw is below it, and the matching edges and middle are then
        // skipped.
        int ix = xl != 0 ? mw - mw % xl : 0;
        int iy = yl != 0 ? mh - mh % yl : 0;

        // Draw top and bottom edges
        if (ix != 0) {
            // Full ix-wide tiles are copied while more than mw remains, then one piece of the rest
            // from the start of the source's middle: ix 8, mw 10 and pw 20 give widths 8, 8 and 4.
            for (int x = 0; x < pw; ) {
                int w = pw - x > mw ? ix : pw - x;
                drawSlice(src, dest, left, 0, w, middleWidth, left + x, 0);
                drawSlice(src, dest, left, srcHeight - middleHeight, w, middleHeight, left + x, destHeight - middleHeight);
                x += w;
            }
        }

        // Draw left and right edges
        if (iy != 0) {
            for (int y = 0; y < ph; ) {
                int h = ph - y > mh ? iy : ph - y;
                drawSlice(src, dest, 0, middleWidth, left, h, 0, middleWidth + y);
                drawSlice(src, dest, srcWidth - right, middleWidth, right, h, destWidth - right, middleWidth + y);
                y += h;
            }
        }

        // Fill middle of the image
        if (!hollowCenter && ix != 0 && iy != 0) {
            for (int y = 0; y < ph; ) {
                int h = ph - y > mh ? iy : ph - y;
                for (int x = 0; x < pw; ) {
                    int w = pw - x > mw ? ix : pw - x;
                    drawSlice(src, dest, left, middleWidth, w, h, left + x, middleWidth + y);
                    x += w;
                }
                y += h;
            }
        }

        // Draw corners
        drawSlice(src, dest, 0, 0, left, middleWidth, 0, 0);
        drawSlice(src, dest, srcWidth - right, 0, right, middleWidth, destWidth - right, 0);
        drawSlice(src, dest, 0, srcHeight - middleHeight, left, middleHeight, 0, destHeight - middleHeight);
        drawSlice(src, dest, srcWidth - right, srcHeight - middleHeight, right, middleHeight, destWidth - right, destHeight - middleHeight);
    }

    /**
     * An Image source is drawn onto dest, used as a Graphics, without a transform; otherwise both
     * are cast to PixelBuffer and the region is copied.
     */
    private static void drawSlice(Object
                                  source, Object dest,
                                  int srcX, int srcY, int width, int height,
                                  int destX, int destY) {
        if (source instanceof Image) {
            PixelBuffer.drawRegion((Graphics) dest, (Image) source,
                                   srcX, srcY, width, height,
                                   destX, destY, Sprite.TRANS_NONE);
        } else {
            ((PixelBuffer) dest).copyRegion((PixelBuffer) source, srcX, srcY, width, height, destX, destY);
        }
    }

    /** Returns the remainder of length by base plus eight times the part of
        length that is a whole multiple of base. */
    private static int alignedIndex(int length, int base) {
        if (base == 0) return 0;
        // Length 10 and base 4 give 2 + 8 * 8 = 66, and an ungrown span, with length equal to
        // base, gives eight periods.
        return length % base + 8 * (length - length % base);
    }

    /** Returns the stretchable length to allocate so that the given length is
        covered by repeats of base, taken in groups of eight. */
    private static int alignedExtent(int length, int base) {
        if (base == 0) return 0;
        // group is eight periods. The first term keeps the remainder plus one period per started
        // group of the rest, and the second takes one period per started group of the whole
        // length. Length 70 and base 4 give min(2 + 12, 12) = 12, and alignedIndex(12, 4) = 96
        // then covers 70.
        int group = base << 3;
        return Math.min(length % base + base * ((length - length % base + group - 1) / group),
                        base * ((length + group - 1) / group));
    }

    public StyledImage() {}

    /** Initializes the image from the source if it is not already present. */
    public final void ensureImage() {
        if (image == null) {
            // If there is no source image, create a blank image.
            // Otherwise, validate its dimensions against the borders.
            image = source.getImage();
            // Clears the loader's own reference, leaving this field to hold the image.
            source.image = null;
            if (image == null) {
                // A blank image one pixel larger than the borders gives a one-pixel stretchable
                // span on each axis.
                image = Image.createImage(borders.left + borders.right + 1, borders.top + borders.bottom + 1);
            } else {
                int width  = image.getWidth()  - (borders.left + borders.right);
                int height = image.getHeight() - (borders.top + borders.bottom);
                if (width < 0 || height < 0) {
                    throw new IllegalArgumentException("Invalid style coordinates (" + borders + ")");
                }
            }
            imageWidth  = image.getWidth();
            imageHeight = image.getHeight();
        }
    }

    /** Grows the image when it is too small to cover the given size. */
    public final void ensureCapacity(int width, int height) {
        int left = borders.left;
        int middleWidth = borders.top;
        int right = borders.right;
        int middleHeight = borders.bottom;
        int oldWidth = imageWidth;
        int oldHeight = imageHeight;
        int oldImageWidth = image.getWidth();
        int oldImageHeight = image.getHeight();
        int oldStretchableX = oldWidth - left - right;
        int oldStretchableY = oldHeight - middleWidth - middleHeight;
        int imageStretchableX = oldImageWidth - left - right;
        int imageStretchableY = oldImageHeight - middleWidth - middleHeight;
        int stretchableX = width - left - right;
        int stretchableY = height - middleWidth - middleHeight;
        // This is the widest target the current image covers: borders 3 and 5 around an ungrown
        // 4-pixel span give 3 + 32 + 5 = 40. With no stretchable span, the axis never grows.
        int maxWidth  = oldStretchableX != 0 ? left + alignedIndex(imageStretchableX, oldStretchableX) + right : Integer.MAX_VALUE;
        int maxHeight = oldStretchableY != 0 ? middleWidth + alignedIndex(imageStretchableY, oldStretchableY) + middleHeight : Integer.MAX_VALUE;
        if (width > maxWidth || height > maxHeight) {
            int nw = oldImageWidth;
            int nh = oldImageHeight;
            if (width > maxWidth) {
                nw = left + alignedExtent(stretchableX, oldStretchableX) + right;
            }
            if (height > maxHeight) {
                nh = middleWidth + alignedExtent(stretchableY, oldStretchableY) + middleHeight;
            }
            PixelBuffer source = PixelBuffer.fromImage(image);

            PixelBuffer surface = new PixelBuffer(nw, nh);
            // Copies the current image into the larger buffer with the same tiling, so corners and
            // borders keep their size.
            stretchInto(source, surface);
            // Image.createRGBImage reads width * height packed pixels from the start of the array,
            // so the buffer may have no offset and no row padding.
            if (surface.offset != 0 || surface.scanLength != surface.width) {
                throw new RuntimeException("Cannot create image");
            }
            image = Image.createRGBImage(surface.data, surface.width, surface.height, true);
        }
    }

    /** Paints the image stretched over the given rectangle. */
    public final void paint(Graphics g, int x, int y, int w, int h) {
        ensureImage();
        ensureCapacity(w, h);
        // drawPatch draws at the origin, and the finally block restores the caller's translation
        // even if drawing throws.
        g.translate(x, y);
        try {
            drawPatch(image, this.image.getWidth(), this.image.getHeight(), g, w, h);
        } finally {
            g.translate(-x, -y);
        }
    }

    /**
     * 1 << 16 on the diagonal is 1.0 in 16.16 fixed point, and x, y and z fill the fourth column
     * as given, without a shift.
     */
    public static void setTranslation(long[] m, int x, int y, int z) {
        m[0]  = 1 << 16;
        m[1]  = 0;
        m[2]  = 0;
        m[3]  = x;

        m[4]  = 0;
        m[5]  = 1 << 16;
        m[6]  = 0;
        m[7]  = y;

        m[8]  = 0;
        m[9]  = 0;
        m[10] = 1 << 16;
        m[11] = z;
    }

    /**
     * Replaces a with b * a, treating both as 3x4 affine matrices with an implied last row of 0 0
     * 0 1. Each sum of products is shifted right 16, and b's translation is added unshifted. The
     * results go into locals first because each one reads several entries of a. A b that
     * translates x by 5 turns a[3] into a[3] + 5.
     */
    public static void multiplyMatrix(long[] a, long[] b) {
        long aA = (b[ 0] * a[0] + b[ 1] * a[4] + b[ 2] * a[8] >> 16);
        long aB = (b[ 0] * a[1] + b[ 1] * a[5] + b[ 2] * a[9] >> 16);
        long aC = (b[ 0] * a[2] + b[ 1] * a[6] + b[ 2] * a[10] >> 16);
        long aD = (b[ 0] * a[3] + b[ 1] * a[7] + b[ 2] * a[11] >> 16) + b[ 3];

        long bA = (b[ 4] * a[0] + b[ 5] * a[4] + b[ 6] * a[8] >> 16);
        long bB = (b[ 4] * a[1] + b[ 5] * a[5] + b[ 6] * a[9] >> 16);
        long bC = (b[ 4] * a[2] + b[ 5] * a[6] + b[ 6] * a[10] >> 16);
        long bD = (b[ 4] * a[3] + b[ 5] * a[7] + b[ 6] * a[11] >> 16) + b[ 7];

        long cA = (b[ 8] * a[0] + b[ 9] * a[4] + b[10] * a[8] >> 16);
        long cB = (b[ 8] * a[1] + b[ 9] * a[5] + b[10] * a[9] >> 16);
        long cC = (b[ 8] * a[2] + b[ 9] * a[6] + b[10] * a[10] >> 16);
        long cD = (b[ 8] * a[3] + b[ 9] * a[7] + b[10] * a[11] >> 16) + b[11];

        a[ 0] = aA; a[ 1] = aB; a[ 2] = aC; a[ 3] = aD;
        a[ 4] = bA; a[ 5] = bB; a[ 6] = bC; a[ 7] = bD;
        a[ 8] = cA; a[ 9] = cB; a[10] = cC; a[11] = cD;
    }
}
