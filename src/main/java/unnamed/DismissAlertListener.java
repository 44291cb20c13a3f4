package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

final class DismissAlertListener implements CommandListener {

	// Quits the application when the alert is dismissed.
	public final void commandAction(final Command c, final Displayable d) {
		// Other commands on the alert are ignored. Only dismissal quits.
		if (c == Alert.DISMISS_COMMAND)
			Platform.quit();
	}

}
