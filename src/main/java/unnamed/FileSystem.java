/*
 * Declares what a file system mounted in the file manager must provide, from size queries and path
 * checks through listing names into a NameList to opening byte streams by file name. HttpStorage
 * implements it for http and https paths and supports only reading.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * A file system mounted in the FileManager.
 */
public interface FileSystem {
	String getName();

	boolean isRemote();

	long getFreeSize();

	long getTotalSize();

	boolean exists(String path) throws IOException;

	boolean isDirectory(String path);

	boolean deleteFile(String path) throws IOException;

	boolean removeDirectory(String path) throws IOException;

	void listFiles(String path, NameList obj) throws IOException;

	InputStream openInputStream(String filename) throws IOException;

	OutputStream openOutputStream(String filename) throws IOException;

	String resolveLink(String filename) throws EOFException, FileNotFoundException;

	void close() throws IOException;
}
