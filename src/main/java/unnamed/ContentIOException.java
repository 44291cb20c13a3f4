/*
 * Signals a failed input/output operation, carrying only a message.
 */
package unnamed;

import java.io.IOException;

public final class ContentIOException
  extends IOException
{

  public ContentIOException(String message) {
    super(message);
  }

}
