/*
 * Wraps an HTTP connection so its body is read through a gzip decoder; length and encoding report
 * as unknown because the decoded stream no longer matches the server's compressed headers.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.HttpConnection;

final class GzipHttpConnection
extends HttpConnectionWrapper {
	GzipHttpConnection(HttpConnection httpConnection) {
		super(httpConnection);
	}

	public final long getLength() {
		return -1L;
	}

	public final String getEncoding() {
		return null;
	}

	public final InputStream openInputStream() throws IOException {
		return new GzipInputStream(super.connection.openInputStream(), (byte)0);
	}

	public final DataInputStream openDataInputStream() throws IOException {
		return new DataInputStream(this.openInputStream());
	}
}
