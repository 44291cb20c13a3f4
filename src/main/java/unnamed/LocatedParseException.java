package unnamed;

/**
 * A class for parse errors to be reported with the line and column.
 */
public final class LocatedParseException extends WrappedException {
    public LocatedParseException(String message, int line, int column,
				Exception reason)
    {
	super(message + " at line " + line + ", column " + column, reason);
    }
    public LocatedParseException(String message, int line, int column) {
        this(message, line, column, null);
    }
}
