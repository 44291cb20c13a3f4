/*
 * Builds GIF and JPEG files, mostly through ImageIO and one by hand, decodes them with the decoder
 * chosen from a file name's MIME type, and checks the size and the per-channel difference against
 * the source image or against ImageIO's own decoding. indexed and PALETTE supply paletted
 * pictures, gif and jpeg encode them, and imageDescriptor walks a GIF's blocks so that a test can
 * check or splice bytes at the image descriptor. gifWithFullTable writes LZW codes directly to
 * reach a full code table. Emulator.init runs once before any test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * GIF and JPEG files made here with the JDK's ImageIO, decoded by the decoder
 * that ImageCodecRegistry picks for the file's MIME type (as ImageLoader does),
 * compared pixel by pixel with the source.
 */
public class ImageDecodersTest {
    /**
     * Six RGB colours: the palette of the indexed images, and the first four form the global
     * colour table of gifWithFullTable.
     */
    private static final int[] PALETTE = {0xff0000, 0x00ff00, 0x0000ff, 0xffffff, 0x000000, 0x123456};

    @BeforeClass
    public static void setUp() {
        Emulator.init();
    }

    private static ImageDecoder decoderFor(String name) {
        return ImageCodecRegistry.forType(MimeType.getMimeType(name, "image"));
    }

    private static BufferedImage indexed(int w, int h, int seed) {
        // The byte casts keep the low 8 bits, so 0x123456 splits into r 0x12, g 0x34 and b 0x56.
        byte[] r = new byte[PALETTE.length], g = new byte[PALETTE.length], b = new byte[PALETTE.length];
        for (int i = 0; i < PALETTE.length; i++) {
            r[i] = (byte) (PALETTE[i] >> 16);
            g[i] = (byte) (PALETTE[i] >> 8);
            b[i] = (byte) PALETTE[i];
        }
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED,
                new IndexColorModel(8, PALETTE.length, r, g, b));
        // The formula spreads the palette indices over the picture, and seed shifts it so that two
        // frames differ; at x 1, y 1 and seed 0 it gives (7 + 3 + 1) % 6 = 5.
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                image.getRaster().setSample(x, y, 0, (x * 7 + y * 3 + x * y + seed) % PALETTE.length);
        return image;
    }

    /** ImageIO writes GIFs interlaced; frames after the first make it animated. */
    static byte[] gif(BufferedImage... frames) throws Exception {
        // The first GIF writer ImageIO offers.
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
            writer.setOutput(out);
            // Sequence mode makes every frame part of one file.
            writer.prepareWriteSequence(null);
            for (BufferedImage frame : frames)
                writer.writeToSequence(new IIOImage(frame, null, null), writer.getDefaultWriteParam());
            writer.endWriteSequence();
        }
        return bytes.toByteArray();
    }

    /** Offset of the first image descriptor (0x2C), past the colour table and the extensions. */
    private static int imageDescriptor(byte[] data) {
        // 13 bytes of header and logical screen descriptor; if bit 0x80 of the packed byte is set,
        // a global table of 2 << n colours of 3 bytes each follows, so n = 2 gives 8 colours and
        // the position 13 + 24 = 37.
        int pos = 13 + ((data[10] & 0x80) != 0 ? 3 * (2 << (data[10] & 7)) : 0);
        // 0x21 starts an extension: the introducer and label take 2 bytes, then length-prefixed
        // sub-blocks follow until a zero byte, which pos++ steps over.
        while (data[pos] == 0x21) {
            pos += 2;
            while (data[pos] != 0)
                pos += (data[pos] & 0xff) + 1;
            pos++;
        }
        assertEquals(0x2c, data[pos]);
        return pos;
    }

    private static byte[] jpeg(BufferedImage image, float quality) throws Exception {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        // ImageIO applies a compression quality only in explicit mode.
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(quality);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
            writer.setOutput(out);
            writer.write(null, new IIOImage(image, null, null), param);
        }
        return bytes.toByteArray();
    }

    /** Largest difference of one colour channel between the source and the decoded image. */
    private static int maxDifference(BufferedImage source, Image decoded, boolean gray) {
        // The sizes must match before pixels are indexed by y * width + x.
        assertEquals(source.getWidth(), decoded.getWidth());
        assertEquals(source.getHeight(), decoded.getHeight());
        int[] pixels = Emulator.pixels(decoded);
        int max = 0;
        for (int y = 0; y < source.getHeight(); y++) {
            for (int x = 0; x < source.getWidth(); x++) {
                // A gray sample is copied into all three channels, so 0x40 gives 0x404040.
                int want = gray ? source.getRaster().getSample(x, y, 0) * 0x010101 : source.getRGB(x, y);
                int got = pixels[y * source.getWidth() + x];
                // Shifts 0, 8 and 16 compare blue, green and red; alpha is ignored.
                for (int shift = 0; shift < 24; shift += 8)
                    max = Math.max(max, Math.abs(((want >> shift) & 0xff) - ((got >> shift) & 0xff)));
            }
        }
        return max;
    }

    @Test
    public void gifInterlacedAnimatedAndTransparentTest() throws Exception {
        assertTrue(decoderFor("a.gif") instanceof GifDecoder);

        BufferedImage first = indexed(13, 11, 0);
        byte[] data = gif(first, indexed(13, 11, 1));
        // Byte 9 is the packed field after the separator and the four 2-byte position and size
        // values; 0x40 is its interlace bit.
        assertEquals(0x40, data[imageDescriptor(data) + 9] & 0x40); // the image descriptor says interlaced
        // an animated GIF shows its first frame
        assertEquals(0, maxDifference(first, decoderFor("a.gif").decode(new ByteArrayInputStream(data)), false));

        // colour 4 (black) made transparent by a graphic control extension before the image
        byte[] plain = gif(first);
        int at = imageDescriptor(plain);
        // Introducer, label 0xf9, block size 4, packed byte 1 setting the transparency flag, a
        // zero delay, transparent index 4, then the block terminator.
        byte[] gce = {0x21, (byte) 0xf9, 4, 1, 0, 0, 4, 0};
        ByteArrayOutputStream single = new ByteArrayOutputStream();
        // The bytes before the descriptor, then the extension, then the descriptor and the rest.
        single.write(plain, 0, at);
        single.write(gce);
        single.write(plain, at, plain.length - at);
        int[] pixels = Emulator.pixels(decoderFor("a.gif").decode(new ByteArrayInputStream(single.toByteArray())));
        // The alpha byte must be 0 where the index is 4 and 0xff elsewhere.
        for (int y = 0; y < 11; y++)
            for (int x = 0; x < 13; x++)
                assertEquals(first.getRaster().getSample(x, y, 0) == 4 ? 0 : 0xff, pixels[y * 13 + x] >>> 24);
    }

    @Test
    public void jpegColourAndGrayTest() throws Exception {
        ImageDecoder decoder = decoderFor("a.jpg");
        assertTrue(decoder instanceof JpegDecoder);
        // assertSame checks the exact class, so .jpeg maps to JpegDecoder itself too, not to a
        // subclass.
        assertSame(JpegDecoder.class, decoderFor("b.jpeg").getClass());

        // a size that is no multiple of the 16x16 blocks of 4:2:0 subsampling
        BufferedImage colour = new BufferedImage(37, 23, BufferedImage.TYPE_INT_RGB);
        // Red goes up to 36 * 6 = 216 and green up to 22 * 10 = 220, both within a byte; blue
        // stays 0x80.
        for (int y = 0; y < 23; y++)
            for (int x = 0; x < 37; x++)
                colour.setRGB(x, y, (x * 6) << 16 | (y * 10) << 8 | 0x80);
        // JPEG is lossy, so up to 12 per channel is allowed.
        assertTrue(maxDifference(colour, decoder.decode(new ByteArrayInputStream(jpeg(colour, 0.95f))), false) <= 12);

        BufferedImage gray = new BufferedImage(20, 12, BufferedImage.TYPE_BYTE_GRAY);
        for (int y = 0; y < 12; y++)
            for (int x = 0; x < 20; x++)
                gray.getRaster().setSample(x, y, 0, x * 12);
        // Decoded as a gray file and compared with gray = true.
        Image decoded = decoderFor("a.jpg").decode(new ByteArrayInputStream(jpeg(gray, 0.95f)));
        assertTrue(maxDifference(gray, decoded, true) <= 12);
    }

    @Test
    public void jpegNegativeCoefficientWithZeroBitsTest() throws Exception {
        // flat blocks a quantisation step or so darker each: DC differences of -1 whose one bit,
        // 0, can end a byte; compared with the JDK's own decoding of the file
        BufferedImage steps = new BufferedImage(64, 8, BufferedImage.TYPE_BYTE_GRAY);
        // Eight flat 8x8 blocks with values 240, 209, 178 and so on down to 23.
        for (int y = 0; y < 8; y++)
            for (int x = 0; x < 64; x++)
                steps.getRaster().setSample(x, y, 0, Math.max(0, 240 - (x / 8) * 31));
        byte[] data = jpeg(steps, 0.75f);
        // ImageIO's own decoding is the reference, so only 2 per channel is allowed instead of the
        // source's wider error.
        BufferedImage reference = ImageIO.read(new ByteArrayInputStream(data));
        assertTrue(maxDifference(reference, decoderFor("a.jpg").decode(new ByteArrayInputStream(data)), true) <= 2);
    }

    /**
     * A GIF of 4 colours whose LZW data gives each pixel a code of its own after one clear code:
     * the code table fills up and the codes go on at 12 bits, with no clear code (as the format allows).
     */
    private static byte[] gifWithFullTable(int w, int h, int[] indices) {
        // Header and logical screen descriptor: width and height little-endian, packed 0x81 for a
        // global table of 2 << 1 = 4 colours, then background and aspect bytes of 0.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {'G', 'I', 'F', '8', '9', 'a', (byte) w, (byte) (w >> 8), (byte) h, (byte) (h >> 8),
                (byte) 0x81, 0, 0}, 0, 13);
        // The first four palette colours form the table.
        for (int i = 0; i < 4; i++)
            out.write(new byte[] {(byte) (PALETTE[i] >> 16), (byte) (PALETTE[i] >> 8), (byte) PALETTE[i]}, 0, 3);
        // The image descriptor at 0,0 of size w by h, packed 0 for no local table and no
        // interlacing, then an LZW minimum code size of 2.
        out.write(new byte[] {0x2c, 0, 0, 0, 0, (byte) w, (byte) (w >> 8), (byte) h, (byte) (h >> 8), 0, 2}, 0, 11);
        ByteArrayOutputStream lzw = new ByteArrayOutputStream();
        long bits = 4; // the clear code, 3 bits
        // With a minimum code size of 2 the clear code is 4, the end code 5 and the first free
        // table slot 6; count is the number of bits waiting in bits, and size is the current code
        // width.
        int count = 3, size = 3, available = 6;
        for (int i = 0; i <= indices.length; i++) {
            bits |= (long) (i < indices.length ? indices[i] : 5) << count; // 5: the end code
            count += size;
            // Each code after the first adds a table entry; when the count reaches 1 << size the
            // width grows, so at i = 2 available becomes 8 and codes go to 4 bits. At 4096 entries
            // nothing more is added and the width stays 12.
            if (i > 0 && available < 4096 && ++available == 1 << size && size < 12)
                size++;
            // Whole bytes are written least significant first, as GIF packs its codes.
            for (; count >= 8; count -= 8, bits >>>= 8)
                lzw.write((int) bits);
        }
        // Writes the last partial byte, whose high bits are zero.
        lzw.write((int) bits);
        byte[] codes = lzw.toByteArray();
        // The LZW bytes are cut into data sub-blocks of at most 255 bytes, each preceded by its
        // length.
        for (int at = 0; at < codes.length; at += 255) {
            out.write(Math.min(255, codes.length - at));
            out.write(codes, at, Math.min(255, codes.length - at));
        }
        // A zero-length block ends the image data, and 0x3b ends the file.
        out.write(new byte[] {0, 0x3b}, 0, 2);
        return out.toByteArray();
    }

    @Test
    public void gifFullCodeTableWithoutClearCodeTest() throws Exception {
        // 5120 pixels, more than the 4096 - 6 = 4090 free table slots, so codes keep coming at 12
        // bits after the table is full.
        int[] indices = new int[64 * 80];
        for (int i = 0; i < indices.length; i++)
            indices[i] = (i * 7 + i / 64) % 4;
        byte[] data = gifWithFullTable(64, 80, indices);
        // ImageIO's reading, checked first in the loop, shows that the handmade file itself holds
        // these indices.
        BufferedImage reference = ImageIO.read(new ByteArrayInputStream(data));
        int[] pixels = Emulator.pixels(decoderFor("a.gif").decode(new ByteArrayInputStream(data)));
        for (int i = 0; i < indices.length; i++) {
            assertEquals(PALETTE[indices[i]], reference.getRGB(i % 64, i / 64) & 0xffffff);
            // Decoded pixels must match with an alpha of 0xff.
            assertEquals("pixel " + i, 0xff000000 | PALETTE[indices[i]], pixels[i]);
        }
    }
}
