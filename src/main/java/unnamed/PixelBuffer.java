package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A rectangular buffer of 32-bit pixels.
 *
 */
public final class PixelBuffer {

    /**
     * Pixel (x, y) is at offset + y * scanLength + x. Rows may be wider than width.
     */
    int[] data;

    int offset;

    int scanLength;

    public int width;

    public int height;

    /**
     * Allocates a new <code>PixelBuffer</code>.
     *
     * @param width the width of the buffer.
     * @param height the height of the buffer.
     */
    public PixelBuffer(final int width, final int height) {
        // A tightly packed buffer: the scan length equals the width.
        this(width, width, height);
    }

    /**
     * Allocates a new empty <code>PixelBuffer</code> object.
     *
     * @param scanLength the scan length of the buffer (must be at least 'width').
     * @param width the width of the buffer.
     * @param height the height of the buffer.
     *
     * @throws IllegalArgumentException if either 'width' or 'height' is invalid.
     */
    private PixelBuffer(
            final int scanLength,
            final int width,
            final int height) {
        this(null, 0, scanLength, width, height);
    }

    /**
     * Allocates a new <code>PixelBuffer</code> object using the provided data.
     *
     * @param data the array of pixels in the buffer.
     * @param offset the offset of the first pixel in the data array.
     * @param scanLength the scan length of the buffer (must be at least 'width').
     * @param width the width of the buffer.
     * @param height the height of the buffer.
     *
     * @throws ArrayIndexOutOfBoundsException if either 'data', 'offset' or 'length'
     * is invalid.
     */
    public PixelBuffer(
            final int[] data,
            final int offset,
            final int scanLength,
            final int width,
            final int height) {
        // Requires width and height above zero, scanLength at least width, and offset not
        // negative. data must hold at least offset + scanLength * height entries. For example,
        // offset 10, scanLength 8, height 4 needs 42.
        if (width > 0 && height > 0) {
            if (scanLength < width) {
                throw new IllegalArgumentException(
                        "Invalid buffer scan length ("
                        + scanLength + " < " + width + ")");
            } else if (offset < 0) {
                throw new ArrayIndexOutOfBoundsException(offset);
            } else {
                final int length = offset + scanLength * height;
                if (data != null && data.length < length) {
                    throw new ArrayIndexOutOfBoundsException(length);
                } else {
                    // Without caller data, the allocated array also covers the offset, which is 0
                    // on this path.
                    this.data =
                            data != null ? data : Platform.allocIntArray(length);
                    this.offset = offset;
                    this.scanLength = scanLength;
                    this.width = width;
                    this.height = height;
                }
            }
        } else {
            throw new IllegalArgumentException(
                    "Invalid buffer size ("
                    + width + "x" + height + ")");
        }
    }

    /**
     * Returns the contents of the given image as a <code>PixelBuffer</code>.
     *
     * @param image the image to copy to the buffer.
     *
     * @return the contents of the given image as a <code>PixelBuffer</code>.
     */
    public static PixelBuffer fromImage(final Image image) {
        final int width = image.getWidth();
        final int height = image.getHeight();

        // An image with zero width or height makes the constructor throw.
        final PixelBuffer pixelBuffer = new PixelBuffer(width, width, height);

        // get the image
        getRgb(image, pixelBuffer.data, 0, width, 0, 0, width, height);

        return pixelBuffer;
    }

    /**
     * Copies data from a rectangle of source pixels defined by the
     * parameters. The region is clipped to this buffer. The source buffer
     * should be a different buffer than the target buffer.
     *
     * @param source the <code>PixelBuffer</code> to
     *                    copy pixels from.
     * @param x    the x coordinate of the source rectangle.
     * @param y    the y coordinate of the source rectangle.
     * @param width    the width of the source rectangle.
     * @param height   the height of the source rectangle.
     * @param targetX the x coordinate of the target rectangle.
     * @param targetY the y coordinate of the target rectangle.
     * @throws IllegalArgumentException if the source buffer is incompatible.
     */
    public final void copyRegion(
            final PixelBuffer source,
            int x, int y,
            int width, int height,
            int targetX, int targetY) {
        // The source rectangle must lie wholly inside the source. The target may extend past this
        // buffer and is clipped.
        final int targetWidth = this.width;
        final int targetHeight = this.height;
        final int srcWidth = source.width;
        final int srcHeight = source.height;

        // Rows are copied forwards in one pass, so a source and target that overlap in the same
        // array could read pixels already overwritten.
        if (source == this) {
            throw new IllegalArgumentException(
                    "Invalid source buffer (src and dest are the same)");
        } else if (width < 0 || height < 0) {
            throw new IllegalArgumentException(
                    "Invalid source buffer size ("
                    + width + "x" + height + ")");
        } else if (x < 0 || y < 0
                || x + width > srcWidth
                || y + height > srcHeight) {
            throw new IllegalArgumentException(
                    "Invalid source buffer region ("
                    + x + "," + y + " "
                    + width + "x" + height + ")");
        }

        /*
         * If the target rectangle is completely outside, return.
         */
        if (!((targetX + width < 0 || targetX >= targetWidth)
                || (targetY + height < 0 || targetY >= targetHeight))) {

            /*
             * Cut the source rectangle using the target dimensions.
             */
            if (targetX < 0) {
                // The outside test lets through a rectangle that ends exactly at the left or top
                // edge; clipping then gives width or height 0, which skips the copy. Clipping the
                // target moves the source start by the same amount. For example, targetX -3, x 2,
                // width 10 becomes targetX 0, x 5, width 7.
                x = x - targetX;
                width = width + targetX;
                targetX = 0;
            }
            if (targetX + width > targetWidth) {
                width = targetWidth - targetX;
            }
            if (targetY < 0) {
                y = y - targetY;
                height = height + targetY;
                targetY = 0;
            }
            if (targetY + height > targetHeight) {
                height = targetHeight - targetY;
            }

            /*
             * Now copy rows.
             */
            if (width != 0 && height != 0) {
                final int[] dst = this.data;
                final int[] src = source.data;

                // Both start offsets use each buffer's own scan length, so buffers with different
                // row strides can be mixed.
                final int dstLineOffset = targetX + targetY * this.scanLength;
                final int srcLineOffset = x + y * source.scanLength;

                int srcRowOffset = source.offset + srcLineOffset;
                int dstRowOffset = this.offset + dstLineOffset;

                for (int j = 0; j < height; j++) {

                    int srcOffset = srcRowOffset;
                    int dstOffset = dstRowOffset;

                    for (int i = 0; i < width; i++) {
                        dst[dstOffset++] = src[srcOffset++];
                    }

                    srcRowOffset += source.scanLength;
                    dstRowOffset += this.scanLength;
                }
            }
        }
    }

    /**
     * Draws a region from the given image.
     *
     * @param g the graphics context.
     * @param img the source image
     * @param x the x coordinate of the top left corner of the source region.
     * @param y the y coordinate of the top left corner of the source region.
     * @param width the width of the region to render
     * @param height the height of the region to render.
     * @param x2 the x coordinate of the target anchor.
     * @param y2 the y coordinate of the target anchor.
     * @param anchor the rendering anchor.
     */
    static void drawRegion(
            final Graphics g,
            final Image img,
            final int x,
            final int y,
            final int width,
            final int height,
            final int x2,
            final int y2,
            final int anchor) {
        if (width > 0 && height > 0) {
            g.drawRegion(img, x, y, width, height,
                    Sprite.TRANS_NONE, x2, y2, anchor);
        }
    }

    /**
     * Retrieves RGB data for an image. This method retrieves the RGB data for
     * an image, clipping the region to the image.
     *
     * @param image the image to retrieve RGB data from.
     * @param rgbData an array to place the RGB pixel data into.
     * @param offset the offset in the array to place the pixel data.
     * @param scanLength the scan length of the RGB array.
     * @param x the x coordinate of the region to retrieve.
     * @param y the y coordinate of the region to retrieve.
     * @param width the width of the source region.
     * @param height the height of the source region.
     */
    public static void getRgb(
            final Image image,
            final int[] rgbData,
            int offset,
            final int scanLength,
            int x,
            int y,
            int width,
            int height) {
        final int imageWidth = image.getWidth();
        final int imageHeight = image.getHeight();

        /*
         * Cut boundaries using start coordinates
         */
        if (x < 0) {
            // Skipping columns also advances the array offset, so each pixel still lands at its
            // unclipped position. For example, x -2, width 10 becomes x 0, width 8, offset + 2.
            offset -= x;
            width += x;
            x = 0;
        }
        if (y < 0) {
            offset -= y * scanLength;
            height += y;
            y = 0;
        }

        /*
         * Cut boundaries using end coordinates
         */
        if (x + width > imageWidth) {
            // This equals width = imageWidth - x.
            width += imageWidth - (x + width);
        }
        if (y + height > imageHeight) {
            height += imageHeight - (y + height);
        }

        /*
         * Skip empty regions
         */
        if (width <= 0 || height <= 0) {
            // A region wholly outside the image leaves rgbData untouched.
            return;
        } else {
            image.getRGB(rgbData, offset, scanLength, x, y, width, height);
        }
    }

    private PixelBuffer() {
    }

    /**
     * Scales a pixel array using nearest neighbor sampling in 16.16 fixed
     * point math.
     * <p>
     *
     * The destination array must be big enough to hold the scaled array.
     *
     * @param src array to scale.
     * @param width of source array.
     * @param height of source array.
     * @param dst destination array
     * @param dstWidth desired width of scaled array.
     * @param dstHeight desired height of scaled array.
     */
    public static void scaleNearest(
            final int src[], final int width, final int height,
            final int dst[], final int dstWidth, final int dstHeight) {

        if (dstWidth != 0 && dstHeight != 0) {

            // This is the source step per destination pixel in 16.16 fixed point. Width 4 to
            // dstWidth 8 gives 32768, which is 0.5, so each source pixel appears twice. width and
            // height must stay below 32768, or the shift overflows int.
            final int scaleWidth = (width << 16) / dstWidth;
            final int scaleHeight = (height << 16) / dstHeight;

            for (int y = 0, src_y = 0, dstIndex = 0; y < dstHeight; y++) {
                for (int x = 0, src_x = 0,
                        src_index = (src_y >> 16) * width + (src_x >> 16),
                        row_index = dstIndex;
                        x < dstWidth;
                        x++) {
                    // The source index takes the integer part of the fixed-point position, which
                    // is why sampling is nearest-neighbour, rounding down.
                    dst[row_index + x] = src[src_index];
                    src_x = src_x + scaleWidth;
                    src_index = (src_y >> 16) * width + (src_x >> 16);
                }
                src_y = src_y + scaleHeight;
                dstIndex = dstIndex + dstWidth;
            }
        }
    }

    /**
     * Scales the alpha channel of a pixel array.
     *
     * @param src source pixel array
     * @param width width of array
     * @param height height of array
     * @param dst destination array
     * @param factor scale factor (0 transparent, 256 unchanged)
     */
    public static void scaleAlpha(
            final int src[],
            final int width,
            final int height,
            final int dst[], final int factor) {

        // Rows are taken as packed with no scan length. Both arrays need at least width * height
        // entries.
        final int count = width * height;

        for (int index = 0; index < count; index++) {
            final int pixel = src[index];
            // Shifting right by 8 and multiplying by factor puts about alpha * factor / 256 in the
            // top byte. For example, alpha 255 with factor 128 gives 127.
            final int alpha = (pixel >>> 8) * factor;
            // Colour bits come unchanged from the source. Each index is read before it is written,
            // so src and dst may be the same array.
            dst[index] = (alpha & 0xFF000000) | (pixel & 0x00FFFFFF);
        }
    }
}
