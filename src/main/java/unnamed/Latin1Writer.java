package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This class writes characters to a byte stream, substituting question marks for any characters with
 * a value greater than 255.
 */
public final class Latin1Writer extends CrlfWriter
{
  public Latin1Writer(OutputStream out)
  {
    // The superclass writes through to this instance
    super(null, (byte) 0);
    // This has to come right after super, so that the superclass's writes reach this instance.
    super.target = this;
    stream = out;
  }

  public void write(int arg) throws IOException
  {
    writeAsciiChar(stream, arg);
  }

  public void write(char[] arg, int srcBegin, int srcEnd) throws IOException
  {
    // srcEnd is used as a count of chars starting at srcBegin, not as an end index.
    for (int i = 0; i < srcEnd; ++i) {
      writeAsciiChar(stream, arg[srcBegin++]);
    }
  }

  public void write(String arg, int srcBegin, int srcEnd) throws IOException
  {
    // As in the char[] overload, srcEnd is a count of chars starting at srcBegin.
    for (int i = 0; i < srcEnd; ++i) {
      writeAsciiChar(stream, arg.charAt(srcBegin++));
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

  private static void writeAsciiChar(OutputStream out, int arg) throws IOException
  {
    // A char is written as is only if masking with 0xFF leaves it unchanged. For example, 233
    // passes, while 0x20AC is written as '?'.
    int cast = 0xFF & arg;
    int safe = (arg == cast) ? arg : '?';
    out.write(safe);
  }

  private OutputStream stream;
}
