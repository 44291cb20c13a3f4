/*
 * Wraps a pushback reader and tracks 1-based line and column numbers, undoing the count for an
 * unread character.
 */
package unnamed;

import java.io.IOException;

final class LineCountingReader {

	PushbackCharReader reader;

	int lineNumber, columnNumber, lastColumn, lastChar;

	public LineCountingReader(final PushbackCharReader reader) {
		lineNumber = 1;
		columnNumber = 1;
		this.reader = reader;
	}

	public final int read() throws IOException {
		final int ch = reader.read();
		lastChar = ch;
		lastColumn = columnNumber;
		if (ch != '\n')
			++columnNumber;
		else {
			columnNumber = 1;
			++lineNumber;
		}
		return ch;
	}

	/**
	 * Only the last read's character and column are kept, so the counts are exact only for one
	 * unread after each read.
	 */
	public final void unread() throws IOException {
		reader.unread();
		if (lastChar == '\n')
			--lineNumber;
		columnNumber = lastColumn;
	}

}
