package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This class writes characters to a byte stream in UTF-8, one to three bytes
 * a character (the sequences Utf8Reader reads).
 */
public final class Utf8Writer extends CrlfWriter
{
  public Utf8Writer(OutputStream out)
  {
    // The superclass writes through to this instance
    super(null, (byte) 0);
    super.target = this;
    stream = out;
  }

  public void write(int arg) throws IOException
  {
    writeUtf8Char(stream, arg);
  }

  public void write(char[] arg, int srcBegin, int srcEnd) throws IOException
  {
    // srcEnd is a count, not an end index: this writes srcEnd chars starting at srcBegin.
    for (int i = 0; i < srcEnd; ++i) {
      writeUtf8Char(stream, arg[srcBegin++]);
    }
  }

  public void write(String arg, int srcBegin, int srcEnd) throws IOException
  {
    // As above, srcEnd counts the chars written from srcBegin.
    for (int i = 0; i < srcEnd; ++i) {
      writeUtf8Char(stream, arg.charAt(srcBegin++));
    }
  }

  public void flush() throws IOException
  {
    stream.flush();
  }

  public void close() throws IOException
  {
    stream.close();
  }

  private static void writeUtf8Char(OutputStream out, int arg) throws IOException
  {
    // Only 16 bits are used, so a surrogate pair is written as two separate three-byte sequences.
    // For example, 'é' (0xE9) becomes 0xC3 0xA9.
    int c = 0xFFFF & arg;
    if (c < 0x80) {
      out.write(c);
    } else if (c < 0x800) {
      out.write(0xC0 | (c >> 6));
      out.write(0x80 | (c & 0x3F));
    } else {
      out.write(0xE0 | (c >> 12));
      out.write(0x80 | ((c >> 6) & 0x3F));
      out.write(0x80 | (c & 0x3F));
    }
  }

  private OutputStream stream;
}
