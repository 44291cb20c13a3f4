/*
 * Runs a script command's target against a component. The event is skipped, with a log line, when
 * the component has been detached; a null component still fires.
 */
package unnamed;

/**
 * A task that fires a script command for a component.
 */
final class ComponentTask implements Task {
    private final Component component;
    private final ScriptAction command;
    private final Object attach;
    
    ComponentTask(ScriptAction command, Component component, Object attach) {
        this.command = command;
        this.component = component;
        this.attach = attach;
    }
    
    public final void run() {
        Component source = this.component;
        if (source != null && source.isDetached()) {
            Log.log("Skipping command " + this.command.target +
                    " (Component is disposed)");
            return;
        }
        // The attached object is passed through unchanged to the event, alongside the target and
        // component.
        Component.fireEvent(this.command.target,
                this.component, this.attach);
    }
    
    /**
     * Reports the command target so queued tasks can be identified in logs.
     */
    public final String toString() {
        return this.command.target.toString();
    }
}
