/*
 * Reads one stored record whole into memory and serves it as a byte stream, either from a given
 * file system or from a static store.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public final class ResourceInputStream extends ByteArrayInputStream {
   public ResourceInputStream(RmsFileSystem fs, int fileIndex) throws IOException {
      super(fs.readRecord(fileIndex));
   }

   public ResourceInputStream(int fileIndex) {
      super(RmsFileSystem2.readStore(fileIndex));
   }
}
