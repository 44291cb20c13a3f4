package unnamed;

public final class WrappedException2 extends RuntimeException {
    public Exception cause = null;
    public WrappedException2(String message) {
        super(message);
    }
    public WrappedException2(Exception cause) {
        super((cause.getMessage() == null ||
                cause.getMessage().length() == 0) ?
                (cause.getClass().getName()) :
                cause.getMessage());
        this.cause = cause;
    }
    @Override
    public void printStackTrace() {
        if (cause != null) {
            System.out.print("Caused by: ");
        }
    }
}
