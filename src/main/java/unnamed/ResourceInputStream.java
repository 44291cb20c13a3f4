package unnamed;

import java.io.ByteArrayInputStream;

public final class ResourceInputStream extends ByteArrayInputStream {
   public ResourceInputStream(RmsFileSystem fs, int fileIndex) {
      super(fs.readFile(fileIndex));
   }

   public ResourceInputStream(int fileIndex) {
      super(RmsFileSystem2.readStore(fileIndex));
   }
}
