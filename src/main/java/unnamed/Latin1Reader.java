/*
 * Adapts a byte InputStream to the LineReader API as ISO-8859-1 text, where each byte becomes the
 * char with the same code from 0 to 255.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/** 
 * Converts a byte input stream into a Reader object
 */

public final class Latin1Reader extends LineReader {
    
	private InputStream stream;
	
	public Latin1Reader (InputStream stream) {
		super(null, (byte) 0);
		this.reader = this;
		
		this.stream = stream;
	}
	
	/**
	 * Reports readiness only while the stream says bytes are available without blocking.
	 */
	public final boolean ready() throws IOException {
		if (stream.available() > 0)
			return true;
		else
			return false;
	}	
	
	public final int read() throws IOException {
		return stream.read();
	}	
	
	public final int read (char[] cbuf, int off, int len) throws IOException { 		
		// One read may fill fewer than len chars. The count is returned, and -1 only at end of
		// stream.
		byte[] bbuf = new byte[len];
		int z;
		if ((z = stream.read(bbuf)) == -1)
			return -1;

		for (int i = 0; i < z; ++i)
			cbuf[off++] = (char) (bbuf[i] & 255);
		return z;
	}

	public final void close() throws IOException { 
		stream.close();
	}	
	

}
