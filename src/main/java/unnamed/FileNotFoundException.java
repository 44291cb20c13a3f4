/*
 * Reports a missing file as an IOException whose message is built as File, the name, then not
 * found.
 */
package unnamed;

import java.io.IOException;

public final class FileNotFoundException
  extends IOException
{
    public FileNotFoundException(String filename) {
        super(new StringBuffer()
          .append("File ")
          .append(filename)
          .append(" not found").toString());
    }
}
