/*
 * Reads a widget descriptor, fetched over HTTP or passed in as properties, and picks a
 * ScriptManager from its content type to create the Installer that loads it. When the content type
 * or the descriptor is rejected, "906 Invalid Descriptor" is posted to the notify URL and the
 * error is rethrown. Status and error reports are best effort: their failures are logged, not
 * thrown.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.HttpConnection;

public final class SuiteDownloader
{
   public String url;
   public boolean valid;
   public Installer installer;

   public SuiteDownloader(String url, int mode) throws IOException
   {
      Properties properties = new Properties((byte) 0);
      HttpConnection connection = HttpClient.get(null, url);
      String type = connection.getType();
      MimeType mimeType = type != null ? new MimeType(type) : null;
      String contentType = mimeType != null ? mimeType.getBaseType() : null;
      this.url = url;
      InputStream stream = null;
      try {
         stream = connection.openInputStream();
         // The body is parsed as UTF-8 properties before the content type is checked in
         // parseDocument.
         properties.load(stream, "UTF-8");
      }
      finally {
         // Both the connection and the stream are closed, and errors from closing are ignored.
         try {
            connection.close();
         }
         catch (Exception e) {
         }
         try {
            if (stream != null) {
               stream.close();
            }
         }
         catch (Exception e) {
         }
      }
      this.parseDocument(properties, contentType, mode);
   }

   public SuiteDownloader(Properties properties, String contentType, int mode)
   {
      this.parseDocument(properties, contentType, mode);
   }

   public final synchronized boolean isValid()
   {
      // Stores and returns the result of installer.cancel().
      this.valid = this.installer.cancel();
      return this.valid;
   }

   private void parseDocument(Properties properties, String contentType, int mode)
   {
      ScriptManager manager;
      try {
         manager = ScriptManager.lookup(contentType);
      }
      catch (IllegalArgumentException e) {
         // not served as a descriptor: refused as an invalid one, told to its notify URL
         Log.warning(e);
         // No installer exists yet, so the notify URL is read straight from the raw properties.
         String reportUrl = properties.getProperty("Widget-Install-Notify");
         if (reportUrl != null) {
            try {
               HttpClient.post(null, reportUrl, "906 Invalid Descriptor", null, null).close();
            }
            catch (Exception x) {
               Log.warning(x);
            }
         }
         throw e;
      }
      this.installer = manager.createContext();
      try {
         this.installer.loadProperties(properties, mode);
      }
      catch (ScriptError e) {
         Log.warning(e);
         this.reportStatus("906 Invalid Descriptor");
         throw e;
      }
   }

   public final synchronized void reportStatus(String status)
   {
      String reportUrl = this.installer.getNotifyUrl();
      // Nothing is sent when the installer has no notify URL.
      if (reportUrl == null) {
         return;
      }
      try {
         HttpClient.post(null, reportUrl, status, null, null).close();
      }
      catch (Exception e) {
         Log.warning(e);
      }
   }

   public static void reportError(ProgressListener context, int code, Exception error)
   {
      try {
         // A failure inside the listener is logged so it does not reach the caller.
         context.reportError(code, error);
      }
      catch (Exception e) {
         Log.warning(e);
      }
   }
}
