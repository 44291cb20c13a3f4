package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A read-only file system over class-path resources, addressed by absolute resource names.
 */
public final class JarStorage
  implements FileSystem
{
  public JarStorage() {
  }

  public final String getName() {
    return "JAR";
  }

  public final boolean isRemote() {
    return false;
  }

  // reports the free space
  public final long getFreeSize() {
    // Nothing can be written, so both sizes are 0.
    return 0L;
  }

  // reports the total space
  public final long getTotalSize() {
    return 0L;
  }

  // returns an open input stream for the requested file or null
  private InputStream openResource(String name) {
    // fail with non absolute file names
    if (!name.startsWith("/")) {
      // Relative names would resolve against this class's package in getResourceAsStream, so they
      // are refused.
      throw new IllegalArgumentException(
        "File name " + name + " is invalid");
    }

    // do not accept directories
    if (name.endsWith("/")) return null;

    // check if the resource exists
    return getClass().getResourceAsStream(name);
  }

  // returns whether a file exists
  public final boolean exists(String name)
    throws IOException
  {
    InputStream input;
    if ((input = openResource(name)) == null) return false;
    // Only existence matters, so the stream is closed at once.
    input.close();
    return true;
  }

  public final boolean isDirectory(String name) {
    return false;
  }

  // the file system is read only: fails on existing files
  public final boolean deleteFile(String name)
    throws IOException
  {
    // A missing file returns false instead of failing.
    if (exists(name)) {
      throw new IOException(
        "Cannot delete file " + name + " (file system is read only)");
    }
    return false;
  }

  // there are no directories: fails on existing files
  public final boolean removeDirectory(String name)
    throws IOException
  {
    if (exists(name)) {
      throw new IOException(name + " is not a directory");
    }
    return false;
  }

  // there are no directories: fails on existing files
  public final void listFiles(String name, NameList list)
    throws IOException
  {
    // Listing a missing name does nothing and adds no entries.
    if (exists(name)) {
      throw new IOException(name + " is not a directory");
    }
  }

  // provides an input stream to read the content of an existing file
  public final InputStream openInputStream(String name)
    throws FileNotFoundException
  {
    InputStream input;
    if ((input = openResource(name)) == null) {
      // The null from openResource becomes an exception for the caller.
      throw new FileNotFoundException(name);
    }
    return input;
  }

  // provides an output stream to write the content of a new file
  public final OutputStream openOutputStream(String name)
    throws IOException
  {
    throw new IOException(
      "Cannot create file " + name + " (file system is read only)");
  }

  public final String resolveLink(String directory) {
    return null;
  }

  public final void close() {
  }
}
