package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The file system for http:// and https:// paths: files are read through
 * HttpClient (and so through its cache). It is remote: it takes no part in
 * exists, list, write and delete.
 */
public final class HttpStorage
  implements FileSystem
{
  public HttpStorage() {
  }

  public final String getName() {
    return "HTTP";
  }

  public final boolean isRemote() {
    return true;
  }

  /**
   * A remote file system reports no capacity, so both the free and total sizes are zero.
   */
  public final long getFreeSize() {
    return 0L;
  }

  public final long getTotalSize() {
    return 0L;
  }

  /**
   * This always returns false, even for a reachable URL, so a caller cannot check a remote file
   * before opening it.
   */
  public final boolean exists(String name) {
    return false;
  }

  public final boolean isDirectory(String name) {
    return false;
  }

  public final boolean deleteFile(String name) {
    return false;
  }

  public final boolean removeDirectory(String name) {
    return false;
  }

  public final void listFiles(String name, NameList list) {
  }

  // reads the body of a GET request; fails with non http(s) file names
  public final InputStream openInputStream(String name)
    throws IOException
  {
    if (!name.startsWith("http://") && !name.startsWith("https://")) {
      throw new IllegalArgumentException(
        "File name " + name + " is invalid");
    }
    return new PartialContentInputStream(HttpClient.get(null, name));
  }

  public final OutputStream openOutputStream(String name)
    throws IOException
  {
    throw new IOException(
      "Cannot create file " + name + " (file system is remote)");
  }

  /**
   * Links are never resolved on this file system.
   */
  public final String resolveLink(String name) {
    return null;
  }

  public final void close() {
  }
}
