package unnamed;

/**
 * Puts the text typed into the native text box into its input (which fires onchange).
 */
final class TextChangeTask implements Task {
    private final TextInput input;
    private final String text;

    TextChangeTask(TextInput input, String text) {
	this.input = input;
	this.text = text;
    }

    public final void run() {
	try {
	    // The label is set under the platform lock, and the finally releases it even if setLabel
	    // throws.
	    Platform.setLocked(true);
	    input.setLabel(text);
	} finally {
	    Platform.setLocked(false);
	}
    }
}
