/*
 * Buffers an HTTP response body in memory so it can be read more than once. The first constructor
 * drains the connection's input stream into a byte buffer, and the second takes bytes already
 * read. getLength and both stream openers are then answered from that buffer rather than from the
 * connection.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.HttpConnection;

final class HttpResponseBody extends HttpConnectionWrapper {
   private byte[] data;
   private int length;

   HttpResponseBody(HttpConnection con) {
      super(con);
      ByteBufferStream buffer = new ByteBufferStream((byte)0);

      try {
         InputStream stream = con.openInputStream();
         // The header length can be -1 when the server sends none; it is passed on unchanged as
         // the expected byte count.
         int contentLen = (int)con.getLength();
         Platform.copyStream(stream, buffer, contentLen);
      } catch (IOException e) {
         // A read failure is logged, not thrown, so the object keeps whatever the buffer holds at
         // that point.
         Log.logError(new StringBuffer().append("Couldn\'t read full content for URL ").append(con.getURL()).toString(), e);
      }

      this.data = buffer.getBuffer();
      this.length = buffer.size();
   }

   HttpResponseBody(HttpConnection con, byte[] buffer, int length) {
      super(con);
      this.data = buffer;
      this.length = length;
   }

   public final long getLength() {
      return this.length;
   }

   public final InputStream openInputStream() {
      // The stream is bounded by length, not by data.length, because only the first length bytes
      // of the array were written.
      return new ByteArrayInputStream(this.data, 0, this.length);
   }

   public final DataInputStream openDataInputStream() {
      return new DataInputStream(this.openInputStream());
   }
}
