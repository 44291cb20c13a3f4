package unnamed;

import java.util.Vector;

/**
 * This class represents the manifest of a widget suite, together with the
 * widgets it declares.
 */
public final class WidgetSuite {

	/**
	 * Widgets declared in the manifest as Widget-1, Widget-2, and so on.
	 */
	public Vector widgets;

	/**
	 * General widget configuration file.
	 */
	public Properties manifest;

	/**
	 * Flag indicating that widget can be removed by its user.
	 */
	public boolean deletable;

	/**
	 * Flag for root widgets.
	 */
	public boolean root;

	/**
	 * Constructor.
	 * 
	 * @param manifest
	 *            general widget configuration file
	 * @param UID
	 *            of the folder where the widget is installed; if null, this
	 *            ID will not be added
	 */
	WidgetSuite(final Properties manifest, final String UID) {
		this.manifest = manifest;
		// Deletable unless the manifest says "false" in any case, so a missing attribute means
		// deletable. Root is the opposite: only an explicit "true".
		this.deletable = !"false".equalsIgnoreCase(manifest
				.getProperty("Widget-Deletable"));
		this.root = "true".equalsIgnoreCase(manifest
				.getProperty("Widget-Root"));
		this.widgets = new Vector(1, 1);

		// Counts from Widget-1 up to the first missing number. Widget-1 and Widget-3 without
		// Widget-2 give one widget.
		for (int i = 1; getAttribute("Widget-" + i) != null; ++i)
			this.widgets.addElement(new Widget(this, i));

		if (UID != null) {
			// Written into the manifest itself, so getAttribute, getInstallFolder and toString see
			// these entries.
			manifest.put("_Widget-Folder-Name", UID);
			manifest.put("_Widget-Install-Folder",
					WidgetRegistry.getWidgetPath(UID));
		}
	}

	public final String getAttribute(final String name) {
		return manifest.getProperty(name);
	}

	public final String getName() {
		return manifest.getProperty("Widget-Name");
	}

	public final String getInstallFolder() {
		return getAttribute("_Widget-Install-Folder");
	}

	public final boolean isDeletable() {
		return deletable;
	}

	public final String setAttribute(final String name, final String value) {
		// Returns the previous value, or null if there was none.
		return (String) manifest.put(name, value);
	}

	public final String removeAttribute(final String name) {
		return (String) manifest.remove(name);
	}

	/**
	 * Returns the string form of the manifest.
	 */
	public final String toString() {
		return manifest.toString();
	}

}
