/*
 * Wraps a script target as a Handler. When sync is set, it fires the target on the calling thread
 * through Component.fireEvent; otherwise it queues a ComponentTask on TaskScheduler. toString
 * shows the target.
 */
package unnamed;

final class ScriptAction implements Handler {
    final Object target;

    private final boolean sync;

    ScriptAction(boolean sync, Object target) {
        this.sync = sync;
        this.target = target;
    }

    public final void fire(Component component, Object obj) {
        if (this.sync) {
            Component.fireEvent(this.target, component, obj);
        } else {
            TaskScheduler.execute(new ComponentTask(this, component, obj));
        }
    }

    public final String toString() {
        return this.target.toString();
    }
}
