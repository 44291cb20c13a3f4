/*
 * Implements the FileSystem interface over JSR-75 FileConnection. Names are absolute paths
 * resolved under a normalized root, except names under /media/, which resolveFile maps to
 * directories given by fileconn.dir.* system properties. Each operation opens its own connection
 * through resolveFile and openConnection, checks existence or type, and closes the connection in a
 * finally block. Checked exceptions are passed on unchecked through rethrow. The static
 * initializer fills in memory card directory properties on one platform family, and resolveFile
 * reads them later.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * This class represents a single file store, accessed through the
 * JSR-75 file connection API.
 */
public final class FileStore implements FileSystem {   
		/**
		 * Normalized root: a leading slash and no trailing slash, so a name starting with "/" can
		 * be appended directly.
		 */
		private String rootPath;

		
	/**
	 * Sets up the memory card directory properties on SonyEricsson phones
	 */
	static {
		// Runs once at class load. For platforms whose name has a particular prefix it defines the
		// memorycard directory properties, so that /media/memorycard.* names resolve there.
		String P;
		if ((P = Platform.getProperty("microedition.platform")) != null &&
			P.startsWith("SonyEricsson")) {
			Platform.setProperty("fileconn.dir.memorycard", "file:///e:/");
			Platform.setProperty("fileconn.dir.memorycard.photos", "file:///e:/DCIM");
			Platform.setProperty("fileconn.dir.memorycard.videos", "file:///e:/Video");
			Platform.setProperty("fileconn.dir.memorycard.graphics", "file:///e:/Picture");
			Platform.setProperty("fileconn.dir.memorycard.tones", "file:///e:/Music");
			Platform.setProperty("fileconn.dir.memorycard.music", "file:///e:/Music");
			Platform.setProperty("fileconn.dir.memorycard.recordings", "file:///e:/Music");
		}
		
	}

	/**
	 * Create a file store  rooted at the given local path
	 * 
	 * @param root The root path for the file store
	 */
	public FileStore(String root) {
		// A root that exists as a plain file makes ensureRootExists return false, which becomes an
		// IOException here. Any failure leaves the constructor unchecked.
		try {
			rootPath = normalizePath(root);
			if (!ensureRootExists())
	            throw new IOException(root + " is not a directory");
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	// file:///abc/def/ --> /abc/def
	
	private static String normalizePath(String path) {
		// Only one trailing slash is removed. For example "c:/other" becomes "/c:/other".
		if (path.startsWith("file://"))
			path = path.substring(7);
		if (!path.startsWith("/"))
			path = "/" + path;
		if (path.endsWith("/"))
			path = path.substring(0, path.length() - 1);
		return path;
	}
	
	
	/**
	 * Finds a usable default root, either from the private directory property
	 * or from a known directory for the given phone.
	 * 
	 * @return The default file store path to use for the given phone
	 */
	public static String getDefaultRoot() {
		// Returns the root without its leading slash, the same form as the phone-specific names
		// below, or null when no candidate passes isUsableRoot.
		try {
			String root;
			if ((root = Platform.getProperty("fileconn.dir.private")) != null) {
				if (isUsableRoot(root = normalizePath(root)))
					return root.substring(1);
				else
					root = null;
			}
	
			// Phone-specific default directories
	
			String P;
			if ((P = Platform.getProperty("microedition.platform")) == null) 
					return null;
			
					 // The first matching prefix or substring wins. If nothing matches, root stays
					 // null and the method returns null.
					 if (P.startsWith("SonyEricsson"))	  root = "c:/other";
				else if (P.startsWith("SAMSUNG"))        root = "filesystem";
				else if (P.indexOf("SGH") != -1)         root = "filesystem";
				else if (P.startsWith("LG"))             root = "Others";
				else if (P.startsWith("SAGEM"))          root = "Others";
				else if (P.startsWith("RIM"))            root = "store/home/user";
				else if (P.startsWith("BlackBerry"))     root = "store/home/user";
				else if (P.startsWith("Sun"))            root = "root1";
			
			return root == null || !isUsableRoot("/" + root) ? null : root;
			
		} catch (Exception e) {
			// Any failure is rethrown as a RuntimeException whose message falls back to the
			// exception's class name when the message is empty.
			String s = e.getMessage();
			if (s == null || s.length() == 0)
				s = e.getClass().getName();
			throw new RuntimeException (s);
		}
	}


	// if canRead says no, tries listing the directory or opening the file instead
	private static boolean canAccess(FileConnection conn) {
		// Some implementations report false from canRead on readable files, so a real listing or
		// open is tried before giving up.
		if (conn.canRead())
			return true;
		else
		try {
			if (conn.isDirectory())
				conn.list();
			else
				conn.openInputStream().close();
			return true;
		} catch (Exception ss) {
			return false;
		}
	}
	
	// if canWrite says no, creates a test file (or opens the file for writing)
	// to check write permissions
	private static boolean isWritable(FileConnection conn) {
		if (conn.canWrite())
			return true;
		else {
			try {
				if (conn.isDirectory()) {
					String s = conn.getURL().substring(7);
					FileConnection tmp = openConnection(s + "dummy"); // keep slash BEFORE dummy
					try {
						tmp.create();
						tmp.delete();
					} finally {
						tmp.close();
					}
				} else {
					conn.openOutputStream().close();
				}
				return true;
			} catch (Exception dd) {
				return false;
			}
		}
	}	
	
	/** 
	 * Checks whether the given directory has free space information
	 * and can be read and written.
	 * @param path the directory path, without a trailing separator
	 * @return true if the path could be used, false otherwise
	 */
	private static boolean isUsableRoot(String path) {
		try {
			FileConnection conn = openConnection(path + "/");
			try {
				// A result of -1 means the size cannot be determined, and such a directory is
				// rejected as a root.
				if (conn.availableSize() == -1)
					return false;
				return conn.isDirectory() && canAccess(conn) && isWritable(conn);
			} finally {
				conn.close();
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}
	
	
	private boolean ensureRootExists() {
		try {
			FileConnection conn = openConnection (rootPath + "/");
			try {
				if (conn.exists())
					return conn.isDirectory();
				else {
					// Parents must exist before mkdir can succeed.
					mkdirs(conn); // creates the parent directories
					conn.mkdir();
					return true;
				}
			} finally {
				conn.close();
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}
	
	public final String getName() {
		return "JSR-75";
	}
	
	public final boolean isRemote() {
		return false;
	}

	// free space of the root directory, 0 if unknown
	public final long getFreeSize() {
		try {
			FileConnection conn = openConnection (rootPath + "/");
			try {			
				long l;
				// Like totalSize below, -1 is reported as 0.
				return ((l = conn.availableSize()) != -1 ? l : 0);
			} finally {
				conn.close();
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}
	
	public final long getTotalSize() {
		try {
			FileConnection conn = openConnection (rootPath + "/");
			try {			
				long l;
				return ((l = conn.totalSize()) != -1 ? l : 0);
			} finally {
				conn.close();
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}
	
	
	private static FileConnection openConnection (String file) {
		try {
			try {
				return (FileConnection) Connector.open("file://" + file);
			} catch (IllegalArgumentException e) {
				throw new IllegalArgumentException("URL "+file+" is invalid");
			} catch (SecurityException e) {
				throw new IOException("File access denied by user");
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	
	
	/**
	 * Rejects names without a leading slash.
	 */
	private FileConnection resolveFile (String name) {
		if (!name.startsWith ("/"))
			throw new IllegalArgumentException("File name " + name + " is invalid");
		
		// Some phones have standard media directories defined as System properties, 
		// others need to substitute directory names found in default file lists
		if (name.startsWith ("/media/")) {
			// i marks the end of the media segment, or the end of the name when no slash follows
			// it.
			int i;
			if ((i = name.indexOf('/', 7)) == -1)
				i = name.length();
			String media = name.substring (7, i);
			String res;
			if ((res = Platform.getProperty("fileconn.dir." + media)) == null &&
				media.startsWith ("memorycard.")) { 
				
				String prefix;
				if ((prefix = Platform.getProperty("fileconn.dir.memorycard")) != null) {	
					prefix = normalizePath(prefix);
					String outer = media.substring (11);
					if ((res = Platform.getProperty("fileconn.dir." + outer)) != null) {
						String norm = normalizePath(res);
						int j;
						if ((j = norm.indexOf('/', 1)) == -1)
							j = norm.length();
						res = prefix + norm.substring(j);
					}
				}
			}
			if (res != null) {
				res = normalizePath(res);
				return openConnection(res + name.substring(i));
			}
		}		
		// Names that are not under /media/, or media names with no matching property, resolve
		// under the root.
		return openConnection (rootPath + name);
	}
	
	public final boolean exists (String name) {
		try {
			FileConnection conn = resolveFile(name);
			try {
				// True only for files. A directory of that name counts as absent.
				return conn.exists() && !conn.isDirectory();
			} finally {
				conn.close();
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	public final boolean isDirectory (String name) {
		try {
			FileConnection conn = resolveFile(name);
			try {
				return conn.isDirectory();
			} finally {
				conn.close();
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	public final String resolveLink(String name) {
		// Links are not supported, so this always returns null.
		return null;
	}
	
	private void deleteRecursive(FileConnection conn) {
		try {
			String path = conn.getURL().substring(7);
			// Includes hidden entries. Directory names end with "/", which decides between
			// recursing and deleting. Children are deleted before the directory itself.
			for (Enumeration Y = conn.list("*", true); Y.hasMoreElements(); ) {
				String name = (String) Y.nextElement();
				FileConnection target = openConnection(path + name);
				try {
					if (name.endsWith("/"))
						deleteRecursive (target);
					else
						target.delete();
				} finally {
					target.close();
				}
			}
			conn.delete();
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	public final boolean deleteFile (String name) {
		try {
			FileConnection conn = resolveFile(name);
			try {
				// Returns false for a missing file and throws for a directory.
				if (!conn.exists())
					return false;
				else {
					if (conn.isDirectory())
						throw new IOException(name + " is a directory");
					else
						conn.delete();
						return true;
				}
			} finally {
				conn.close();
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}
	
	/**
	 * Deletes the directory with all its contents. Returns false if it is missing and throws if
	 * the name is a file.
	 */
	public final boolean removeDirectory (String name) {
		try {
			FileConnection conn = resolveFile(name);
			try {
				if (!conn.exists())
					return false;
				else {
					if (!conn.isDirectory())
						throw new IOException(name + " is not a directory");
					else
						deleteRecursive(conn);
						return true;					
				}
			} finally {
				conn.close();
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}
	
	public final void listFiles(String name, NameList target) {
		try {
			FileConnection conn = resolveFile(name);
			try {
				// A missing directory adds nothing. Names are added as listed, with directories
				// carrying a trailing "/".
				if (!conn.exists())
					return;
				else {
					if (!conn.isDirectory())
						throw new IOException(name + " is not a directory");
					else
					for (Enumeration Y = conn.list("*", true); Y.hasMoreElements(); ) {
						String path = (String) Y.nextElement();
						target.addElement(path);
					}
				}
			} finally {
				conn.close();
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}	
	
	
	private void mkdirs(FileConnection conn) {
		try {
			// getPath gives the directory that holds the target, so a URL equal to it has no
			// parent left to create.
			if (conn.getURL().equals("file://" + conn.getPath())) {
				String path = conn.getURL().substring(8);
				throw new IOException(path + " is not a valid root");
			} else {
				FileConnection parent = openConnection (conn.getPath());
				try {
					// Ancestors are created outermost first through the recursion. A parent that
					// exists as a file stops the process, and the error shows its path relative to
					// the root.
					if (!parent.exists()) {
						mkdirs(parent);
						parent.mkdir();
					} else
					if (!parent.isDirectory()) {
						String path = parent.getURL().substring(7);
						if (path.startsWith(rootPath + "/"))
							path = path.substring(rootPath.length());
						throw new IOException("Cannot create directory " + path + " (file already exists)");
					}
				} finally {
					parent.close();
				}
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}
	
	public final void close() {
	}
	
	/**
	 * Throws FileNotFoundException both for a missing name and for a directory.
	 */
	public final InputStream openInputStream (String name) {
		try {
			FileConnection conn = resolveFile(name);
			try {
				if (!conn.exists() || conn.isDirectory())
					throw new FileNotFoundException(name);
				return conn.openInputStream();
			} finally {
				conn.close();
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}
	
	public final OutputStream openOutputStream (String name) {
		try {
			FileConnection conn = resolveFile(name);
			try {
				// create() fails on an existing target, and the catch sorts out why: a directory
				// is an error, a missing file means missing parents, which are created before
				// retrying, and an existing file is truncated to length 0 and overwritten.
				try {
					conn.create();
					return conn.openOutputStream();
				} catch (IOException f) {
					if (conn.isDirectory())
						throw new IOException (name + " is a directory");
					else				
					if (!conn.exists()) {
						mkdirs(conn);
						conn.create();
						return conn.openOutputStream();
					} else { // overwrites
						conn.truncate(0L);
						return conn.openOutputStream();
					}								
				}
			} finally {
				conn.close();
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}	
	
	// throws checked exceptions without declaring them
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
}
