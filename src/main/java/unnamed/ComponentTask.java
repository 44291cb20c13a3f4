package unnamed;

/**
 * A task that fires a script command for a component.
 */
final class ComponentTask implements Task {
    private final Component document;
    private final ScriptAction command;
    private final Object attach;
    
    ComponentTask(ScriptAction command, Component document, Object attach) {
        this.command = command;
        this.document = document;
        this.attach = attach;
    }
    
    public final void run() {
        Component source = this.document;
        if (source != null && source.isDetached()) {
            Log.log("Skipping command " + this.command.target +
                    " (Component is disposed)");
            return;
        }
        Component.fireEvent(this.command.target,
                this.document, this.attach);
    }
    
    public final String toString() {
        return this.command.target.toString();
    }
}
