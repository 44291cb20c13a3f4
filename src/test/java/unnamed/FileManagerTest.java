/*
 * Checks the streams FileManager opens, each test on a host started in a fresh temporary folder:
 * an input stream's mark and reset, and writers and readers in two encodings, with the bytes on
 * disk checked as well.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.AfterClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** FileManager's streams, as the media player and the writers use them. */
public class FileManagerTest {
    @ClassRule
    public static final TemporaryFolder tmp = new TemporaryFolder();

    @AfterClass
    public static void stop() throws Exception {
        TestHost.stop();
    }

    @Test
    public void aStreamFromDiskCanBeMarkedAndReset() throws Exception {
        File folder = tmp.newFolder("host");
        TestHost.start(folder, null);
        File file = TestHost.diskFile(folder, "/media/clip.bin");
        file.getParentFile().mkdirs();
        // The pattern i*7 wraps as bytes, so the value at each position is known for the
        // comparison.
        byte[] data = new byte[10000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 7);
        }
        OutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();

        InputStream in = FileManager.openInputStream("/media/clip.bin");
        assertTrue(in.markSupported());
        assertEquals(data[0] & 0xff, in.read());
        // Marks after the first byte with a limit of 5000; reading 3000 bytes stays within that
        // limit, so reset returns to index 1.
        in.mark(5000);
        byte[] head = new byte[3000];
        assertEquals(3000, in.read(head, 0, 3000));
        in.reset();
        byte[] again = new byte[9999];
        int n = 0, k;
        // Reads until the stream gives no more bytes; the 9999 left must equal data[1] onward.
        while ((k = in.read(again, n, again.length - n)) > 0) {
            n += k;
        }
        assertEquals(9999, n);
        for (int i = 0; i < again.length; i++) {
            assertEquals(data[i + 1], again[i]);
        }
        in.close();
    }

    @Test
    public void writersEncodeUtf8AndIso88591() throws Exception {
        File folder = tmp.newFolder("writers");
        TestHost.start(folder, null);
        CrlfWriter utf8 = FileManager.openWriter("/var/utf8.txt", "UTF-8");
        utf8.write("\u00e9\u20ac");
        utf8.newLine();
        utf8.close();
        CrlfWriter latin = FileManager.openWriter("/var/latin.txt", "ISO-8859-1");
        latin.write("\u00e9\u20ac");
        latin.close();
        assertEquals("\u00e9\u20ac", FileManager.openReader("/var/utf8.txt", "UTF-8").readLine());
        // ISO-8859-1 has no euro sign, so that character comes back as a question mark.
        assertEquals("\u00e9?", FileManager.openReader("/var/latin.txt", "ISO-8859-1").readLine());
        // Two bytes for é and three for € in UTF-8, plus two for the line end written by newLine,
        // give 7.
        assertEquals(7, TestHost.diskFile(folder, "/var/utf8.txt").length());
    }
}
