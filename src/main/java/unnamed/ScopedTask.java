/*
 * Calls the owner's function with an empty result and its context under the platform lock, which
 * is released even if the call throws.
 */
package unnamed;

final class ScopedTask implements Task {
    private final DeferredAction owner;

    ScopedTask(DeferredAction owner) {
        this.owner = owner;
    }

    public final void run() {
        try {
            Platform.setLocked(true);
            owner.owner.funcall(WidgetCommands.emptyResult(), owner.context);
        } finally {
            Platform.setLocked(false);
        }
    }
}
