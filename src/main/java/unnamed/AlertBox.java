/*
 * An Alert created without an image that carries a public owner field for the displayable
 * associated with it.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;

/**
 * An alert with an associated displayable.
 */
public final class AlertBox extends Alert {

    public Displayable owner;

    public AlertBox(String title, String content, AlertType type) {
        super(title, content, null, type);
    }
    
}
