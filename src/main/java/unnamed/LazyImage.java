package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A delayed loading image wrapper. The image is instantiated only when
 * {@link #getImage()} is called. Resource is not touched prior to that.
 */
public final class LazyImage {
    /** Resource path for the image this object holds. */
    private String path;

    /**
     * Image data, loaded on the first call of {@link #getImage()}.
     */
    Image image;

    /**
     * Suite captured at construction and bound to the loading thread in getImage.
     */
    private WidgetSuite context;

    /**
     * Initializes an image wrapper which references the given resource path.
     */
    public LazyImage(String path) {
        this.path = path;
        this.image = null;
        // The current suite is used when the image is loaded later
        context = WidgetRegistry.getInstance().getCurrentSuite();
    }

    /**
     * Returns the image reference wrapped by this object. Image is not
     * loaded until the first call.
     */
    public final Image getImage() {
        // If loading yields null, the next call tries again.
        if (image == null) {
            WidgetRegistry reg = WidgetRegistry.getInstance();
            Thread current = Thread.currentThread();
            try {
                // The suite is bound only for the duration of the load and is removed in finally,
                // even if loading throws.
                reg.setThreadSuite(current, context);
                image = ImageLoader.getImage(path);
            } finally {
                reg.removeThreadSuite(current);
            }
        }
        return image;
    }
}
