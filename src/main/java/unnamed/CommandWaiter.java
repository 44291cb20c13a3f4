package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Hands the choice of a confirmation box (OK or not) to the thread waiting on the result array.
 */
final class CommandWaiter implements CommandListener {
	private final Boolean[] result;

	CommandWaiter(Boolean[] result) {
		this.result = result;
	}

	public final void commandAction(Command c, Displayable d) {
		// Setting and notifying inside the lock lets the waiting thread see the value when it
		// wakes.
		synchronized (result) {
			// Any command other than OK counts as a refusal.
			result[0] = c.getCommandType() == Command.OK ? Boolean.TRUE : Boolean.FALSE;
			result.notify();
		}
	}
}
