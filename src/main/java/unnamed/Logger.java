/*
 * Drops messages below minLevel and passes the rest to the subclass's emit, one thread at a time
 * through log.
 */
package unnamed;

public abstract class Logger {
    
    public int minLevel = Integer.MIN_VALUE;
    
    protected abstract void emit(int level, String message);
    
    public final synchronized void log(int level, String message) {
        if (level >= minLevel) {
            emit(level, message);
        }
    }
}
