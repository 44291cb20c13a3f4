/*
 * Wraps a Reader and passes reads, skips, ready and close straight through; readLine adds line
 * splitting on line feeds.
 */
package unnamed;

import java.io.IOException;
import java.io.Reader;

public class LineReader extends Reader {
	public Reader reader;

	public LineReader(Reader reader, byte unused) {
		this(reader);
	}

	private LineReader(Reader reader) {
		this.reader = reader;
	}

	/**
	 * Returns null only when the stream is already at its end, and an empty line gives "". A
	 * carriage return is held back and added again if another character follows, so "a\rb\r\n"
	 * reads as "a\rb".
	 */
	public final String readLine() throws IOException {
		int ch;
		if ((ch = this.reader.read()) == -1) {
			return null;
		} else {
			StringBuffer buf = new StringBuffer();

			for(boolean skip = false; ch != -1 && ch != 10; ch = this.reader.read()) {
				if (skip) {
					buf.append('\r');
				}

				if (skip = ch == 13) {
					continue;
				}

				buf.append((char)ch);
			}

			return buf.toString();
		}
	}

	public boolean ready() throws IOException {
		return reader.ready();
	}

	public int read() throws IOException {
		return reader.read();
	}

	public int read(char[] buf, int start, int length) throws IOException {
		return reader.read(buf, start, length);
	}

	public long skip(long size) throws IOException {
		return reader.skip(size);
	}

	public void close() throws IOException {
		reader.close();
	}
}
