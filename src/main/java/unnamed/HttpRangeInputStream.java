/*
 * Input stream that reads an HTTP resource in byte ranges of at most bufferSize bytes, closing the
 * current connection and opening the next range whenever position passes rangeEnd. Reads and skips
 * are clipped to the current range, and contentLength marks the end of data.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.HttpConnection;

final class HttpRangeInputStream extends InputStream {

	private HttpConnection connection;

	private InputStream stream;

	private int position, rangeEnd;

	private final ByteRangeHttpConnection rangeConnection;

	public HttpRangeInputStream(final ByteRangeHttpConnection rangeConnection,
			final ByteRangeHttpConnection source) throws IOException {
		this.rangeConnection = rangeConnection;
		this.connection = ((HttpConnectionWrapper) source).connection;
		this.stream = connection.openInputStream();
		this.position = 0;
		// rangeEnd starts at 0, so the first read or skip is clipped to one byte, after which a
		// new range is requested from position.
		this.rangeEnd = 0;
	}

	public final int available() throws IOException {
		return stream.available();
	}

	private void reopenRange() throws IOException {
		// At the end of the content no further range is requested.
		if (position == rangeConnection.contentLength)
			return;

		final String url = connection.getURL();

		ByteRangeHttpConnection.closeStream(stream);
		stream = null;
		ByteRangeHttpConnection.closeConnection(connection);
		connection = null;

		// Requests the next range, of at most bufferSize bytes.
		rangeEnd = Math.min(position + rangeConnection.bufferSize, (int) rangeConnection.contentLength) - 1;
		// Example: position 1, bufferSize 4096 and contentLength 10000 give rangeEnd min(4097,
		// 10000) - 1 = 4096, so bytes 1 through 4096 are requested.
		connection = rangeConnection.openRangeConnection(url, position, rangeEnd);
		stream = connection.openInputStream();

	}

	public final int read() throws IOException {
		if (position >= rangeConnection.contentLength)
			return -1;

		final int ch = stream.read();
		if (ch != -1)
			++position;

		if (position > rangeEnd)
			reopenRange();

		return ch;
	}

	public final int read(final byte[] b, final int off, int len)
			throws IOException {
		if (position >= rangeConnection.contentLength)
			return -1;

		// k is the number of bytes left in the current range; capping len keeps one read from
		// crossing into the next range.
		final int k = rangeEnd - position + 1;
		if (len > k)
			len = k;

		final int n = stream.read(b, off, len);
		if (n != -1)
			position += n;

		if (position > rangeEnd)
			reopenRange();

		return n;
	}

	public final long skip(long bytes) throws IOException {
		if (position >= rangeConnection.contentLength)
			return 0;

		final int k = rangeEnd - position + 1;
		if (bytes > k)
			bytes = k;

		final long n = stream.skip(bytes);
		if (n > 0)
			position += n;

		if (position > rangeEnd)
			reopenRange();

		return n;
	}

	public final void close() {
		ByteRangeHttpConnection.closeStream(stream);
		stream = null;
		ByteRangeHttpConnection.closeConnection(connection);
		connection = null;
	}

}
