/*
 * Forwards download progress to a script callback by reusing one four-slot cell, filling slots 1
 * to 3 with bytes, percent and total before each funcall; slot 0 is not set here. A null sink
 * turns reporting off, callback failures are only logged, and reportError logs the exception and
 * ignores the code.
 */
package unnamed;

public final class
StatusReporter
    implements ProgressListener
{
    private Environment env;
    private Owner sink;
    private Pair        point;

    public
    StatusReporter(Owner sink, Environment env)
    {
        this.sink = sink;
        this.env  = env;
        if (sink != null) {
            this.point = new ConsCellImpl(4);
        }
    }

    public final void
    reportProgress(int bytes, int percent, int total)
    {
        if (sink != null) {
            try {
                this.point.set(1, new NumberValue(bytes));
                this.point.set(2, new NumberValue(percent));
                this.point.set(3, new NumberValue(total));
                this.sink.funcall(this.point, this.env);
            } catch (Throwable ex) {
                Log.logException(ex);
            }
        }
    }

    public final void
    reportError(int code, Exception exc)
    {
        Log.logException(exc);
    }
}
