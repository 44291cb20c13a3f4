/*
 * Shows each log message as a platform alert: levels 4 and 5 as errors, 3 as a warning and
 * anything else as info, passing true as the third argument only for level 5.
 */
package unnamed;

import javax.microedition.lcdui.AlertType;

public final class
AlertNotifier
    extends Logger
{
    protected final void
    emit(int level, String message)
    {
        AlertType type;
        switch (level) {
        case 4:
            type = AlertType.ERROR;
            break;
        case 5:
            type = AlertType.ERROR;
            break;
        case 3:
            type = AlertType.WARNING;
            break;
        default:
            type = AlertType.INFO;
        }
        Platform.showAlert(message, type, level == 5);
    }
}
