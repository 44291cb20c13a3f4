/*
 * Shows an image loaded from a source path, either at once or queued on the shared loader pool
 * while a loading placeholder animates in its place. An animated image is a single vertical strip
 * of equally tall frames, and frames, sequence, fps and loop decide which band paintContent draws,
 * either by elapsed time or by focus state. Attribute setters and create all go through
 * loadSource, which resets the per-source state and fires onload or onerror after a synchronous
 * load; a change of size reloads the source. Whether a loaded image is cached follows the cache
 * attribute or, by default, whether loading is synchronous.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageComponent extends Component {
    /**
     * Passed to ImageLoader as the fallback image, and compared by identity in notifyLoad to
     * choose onerror over onload; stays null if the resource is absent.
     */
    private static Image brokenImage;

    /**
     * Placeholder shown during a deferred load, treated as a strip of defaultFrames frames that
     * loops at defaultFps.
     */
    private static Image loadingImage;
    /**
     * Frame count assumed for the placeholder strip; it stays 1 unless the loading image resource
     * loads.
     */
    private static int defaultFrames;
    private static int defaultFps;

    /** Deferred image loader. */
    static WorkerPool loader;

    private String src;
    private Image image;
    /**
     * Number of equally tall frames stacked vertically in image; every per-frame height divides
     * the image height by it.
     */
    private int frames;
    /**
     * Requested draw width, or -1 for the image's natural width.
     */
    private int width;
    /**
     * Requested height of one frame, or -1 for the natural frame height.
     */
    private int height;
    private boolean crop;
    /**
     * Maps each animation step to a frame index in the strip; null means steps are frame indices.
     */
    private int[] sequence;
    private int fps;
    /**
     * Time of the first animated paint since the last load, or -1 until then; it anchors the loop
     * clock.
     */
    private long loadStart;
    private boolean loop;

    /**
     * -1 means synchronous loading; any value of zero or more means deferred, and is the queue
     * priority.
     */
    private int priority;

    /**
     * 0 follows the default rule in isCache, 1 forces caching on, and -1 forces it off.
     */
    private int cacheMode;

    /**
     * Public entry point used by create; the byte argument only selects this overload.
     */
    public ImageComponent(byte ignored) {
        this();
    }
    
    /**
     * Creates an initially empty <tt>ImageComponent</tt>.
     */
    private ImageComponent() {
        this.width = -1;
        this.height = -1;
        this.crop = false;
        this.sequence = null;
        this.fps = defaultFps;
        this.loadStart = -1;
        this.loop = false;
        this.priority = -1;
        this.cacheMode = 0;
        // Because priority is still -1, this call takes the synchronous path with a null source,
        // leaving image null and firing no handler.
        loadSource(null, 1);
    }

    
    static {
        brokenImage = null;
        loadingImage = null;
        defaultFrames = 1;
        defaultFps = 10;
        // One pool is shared by every instance, so pausing or stopping it affects all pending
        // image loads.
        loader = new WorkerPool("Image loader", 2, 2);
        
        try {
            // A missing resource leaves the fallback null instead of failing class initialisation.
            brokenImage = Image.createImage("/img/broken.png");
        } catch (Exception ex) {}
        try {
            loadingImage = Image.createImage("/img/loading.png");
            // Four frames apply only when the placeholder exists; without it, a deferred load
            // keeps a single frame.
            defaultFrames = 4;
            defaultFps = 10;
        } catch (Exception ex) {}
    }
    
    public final String getKind() {
        return "img";
    }
    
    final void writeAttributes(NameList state) {
        super.writeAttributes(state);
        state.addElement("src");
        state.addElement("w");
        state.addElement("h");
        state.addElement("crop");
        if (this.frames > 1) { /* Supports animation */
            state.addElement("frames");
            state.addElement("sequence");
            state.addElement("fps");
            state.addElement("loop");
        }
        state.addElement("deferred");
        state.addElement("priority");
        state.addElement("cache");
        state.addElement("onload");
        state.addElement("onerror");
    }
    
    public final void clear() {
        this.src = null;
        this.image = null;
        super.clear();
    }
    
    public final void setLabel(String label) {
        loadSource(label, 1);
    }
    
    public final String getLabel() {
        return this.src;
    }
    
    /**
     * Returns the image for src sized for frames frames, either scaled to the requested box or
     * cropped from the centre of the full-size image.
     */
    private Image loadImage(String src, int frames) {
        int targetWidth, targetHeight;
        targetWidth = this.width;
        // The target covers the whole strip, so the per-frame height is multiplied: h=16 with 4
        // frames asks for 64 pixels, and an unset height stays -1.
        targetHeight = this.height != -1 ? this.height * frames : -1;
        if (!this.crop) {
            /* Scale image */
            return ImageLoader.getScaledImage(src, targetWidth, targetHeight, brokenImage, isCache());
        } else {
            /* Crop image */
            Image out = ImageLoader.getScaledImage(src, -1, -1, brokenImage, isCache());
            int srcWidth, srcHeight;
            
            srcWidth = out.getWidth();
            srcHeight = out.getHeight();
            // When the image already fits inside the target it is returned uncropped; with either
            // target still -1 this test fails and the branch below clamps instead.
            if (srcWidth <= targetWidth && srcHeight <= targetHeight) {
                return out;
            } else {
                // An unset or larger target falls back to the source size, so the crop never
                // exceeds the image in either direction.
                if (targetWidth == -1 || srcWidth < targetWidth)
                    targetWidth = srcWidth;
                if (targetHeight == -1 || srcHeight < targetHeight)
                    targetHeight = srcHeight;
                // The crop is centred: a 200x100 source cut to 50x40 starts at ((200-50)/2,
                // (100-40)/2) = (75, 30).
                return Image.createImage(out,
                        (srcWidth - targetWidth) / 2, (srcHeight - targetHeight) / 2,
                        targetWidth, targetHeight, 0);
            }
        }
    }
    
    private void notifyLoad() {
        Handler handler;
        // A result identical to the broken image counts as a failed load, so onerror fires;
        // anything else fires onload.
        if (this.image != brokenImage) {
            if (((handler = getHandler("onload")) != null)) {
               handler.fire(this, null);
            }
        } else {
            if (((handler = getHandler("onerror")) != null)) {
               handler.fire(this, null);
            }
        }
    }
    
    /**
     * Sets the source and reloads. When loading is deferred and src is non-null, a placeholder is
     * shown and a task is queued; otherwise the image loads in place and handlers fire at once.
     */
    private void loadSource(String src, int frames) {
        if (src != null && isDeferred()) {
            // Deferred loading handles only single-frame images, so an animated source must load
            // synchronously.
            if (frames > 1)
                throw new IllegalArgumentException("Deferred loading of animated images is not yet supported");
            this.src = src;
            // The component temporarily takes on the placeholder's animation: its frame count,
            // default fps and looping, with the clock reset.
            this.image = loadingImage;
            this.frames = defaultFrames;
            this.sequence = null;
            this.fps = ImageComponent.defaultFps;
            this.loadStart = -1;
            this.loop = true;
            
            // The registry and current suite are captured now and handed to the task, which runs
            // later on a pool thread.
            WidgetRegistry registry = WidgetRegistry.getInstance();
            WidgetSuite suite = registry.getCurrentSuite();
            
            /* Load asynchronously */
            ImageComponent.loader.execute(
                    new ImageLoadTask(this, registry, suite, src, frames),
                    getPriority());
        } else {
            this.src = src;
            // A null source clears the image without loading anything.
            this.image = (src == null) ? null : loadImage(src, frames);
            this.frames = frames;
            this.sequence = null;
            this.loadStart = -1;
            // No handler fires when the source is cleared, because image is then null.
            if (this.image != null) {
                notifyLoad();
            }
        }
    }
    
    /**
     * Returns the image associated with this <tt>ImageComponent</tt>.
     */
    public final Image getImage() {
        // For a strip, only the first shown frame is copied out: sequence[0] when a sequence is
        // set, otherwise frame 0.
        if (this.image == null) {
            return null;
        } else if (this.frames > 1) {
            int initialFrame;
            int width, height;
            width = this.image.getWidth();
            // A 32x64 strip of 4 frames gives 32x16 frames, and frame 2 starts at y = 32.
            height = this.image.getHeight() / this.frames;
            initialFrame = 0;
            if (this.sequence != null) {
                initialFrame = sequence[0];
            }
            return Image.createImage(this.image,
                    0, initialFrame * height, width, height, 0);
        } else {
            return this.image;
        }
    }
    
    private void setWidth(int width) {
        this.width = width;
        // While the placeholder is showing, frames holds the placeholder's count, so 1 is passed
        // instead; a count above 1 would throw on the deferred path.
        loadSource(this.src, this.image == loadingImage ? 1 : this.frames);
    }
    
    private void setHeight(int height) {
        this.height = height;
        loadSource(this.src, this.image == loadingImage ? 1 : this.frames);
    }
    
    private void setDeferred(boolean deferred, int priority) {
        // Turning deferred off always stores -1, which drops the priority; turning it on clamps
        // negative priorities to 0.
        this.priority = deferred ? Math.max(priority, 0) : -1;
    }
    
    private boolean isDeferred() {
        return this.priority >= 0;
    }
    
    private int getPriority() {
        // Reports 0 rather than -1 when loading is synchronous.
        return Math.max(this.priority, 0);
    }
    
    private void setCache(boolean cache) {
        this.cacheMode = cache ? 1 : -1;
    }
    
    private boolean isCache() {
        // With no explicit setting, only synchronous loads are cached; an explicit cache attribute
        // overrides that in either direction.
        return this.cacheMode != 0 ?
            (this.cacheMode > 0) : !isDeferred();
    }

    public static void pauseLoading() {
        // Delegates to the shared pool, so it affects queued loads of every instance.
        ImageComponent.loader.clear();
    }

    public static void stopLoader() {
        ImageComponent.loader.stop();
    }
    
    // -- Layout Methods --

    protected final boolean computeStretch(boolean vertical) {
        return false;
    }

    private int getDrawWidth() {
        // Callers must ensure image is non-null; measureMin and layoutContent check this first.
        return this.width != -1 ? this.width : this.image.getWidth();
    }

    private int getDrawHeight() {
        // The natural height is one frame: a 64-pixel strip with 4 frames measures 16.
        return this.height != -1 ? this.height : this.image.getHeight() / this.frames;
    }
    
    protected final int measureMin(int listWidth, int listHeight, boolean vertical) {
        if (this.image == null)
            return 0;
        if (vertical)
            return getDrawHeight();
        else
            return getDrawWidth();
    }
    
    protected final int measurePreferred(int listWidth, int listHeight, boolean vertical) {
        // The image has no flexible size, so the preferred size equals the minimum.
        return measureMin(listWidth, listHeight, vertical);
    }
    
    final int getCacheMask() {
        return 0;
    }

    protected final void layoutContent(Size out, int width, int height) {
        if (this.image != null) {
            out.width = getDrawWidth();
            out.height = getDrawHeight();
        }
    }

    protected final void paintContent(Graphics g, int x, int y, int width, int height) {
        int halfWidth, halfHeight, imageWidth, imageHeight, imageX, imageY;

        if (this.image == null)
            return;
        
        // The frame is centred in the given box: with x=0, width=100 and a 40-wide image, imageX =
        // 50 - 20 = 30.
        halfWidth = x + (width / 2);
        halfHeight = y + (height / 2);
        imageWidth = this.image.getWidth();
        imageHeight = this.image.getHeight() / this.frames;
        imageX = halfWidth - (imageWidth / 2);
        imageY = halfHeight - (imageHeight / 2);
        
        if (this.frames > 1) {
            // With a sequence, steps run over its length instead of over the raw frame count.
            int frames = sequence != null ? sequence.length : this.frames;
            int frame;
            if (this.loop) {
                long time = Platform.currentTimeMillis();
                // The clock starts at the first paint after a load, so a new source restarts its
                // animation.
                if (this.loadStart == -1)
                    loadStart = time;
                time -= loadStart;
                // Elapsed milliseconds times fps over 1000 gives the step: at 10 fps, 1250 ms
                // yields step 12, which is step 0 of 4 after the modulo.
                frame = (int) ((time * this.fps) / 1000) % frames;
            } else {
                boolean highlighted = isFocused();
                // Without looping, frames stand for states: 2 while the component wants keys, 1
                // when focused, and 0 otherwise.
                frame = wantsKeys() ? 2 : highlighted ? 1 : 0;
            }
            // A state frame beyond the strip is clamped, so a 2-frame image shows frame 1 for the
            // key state.
            if (frame >= frames)
                frame = frames - 1;
            if (this.sequence != null)
                frame = this.sequence[frame];
            // Copies only the selected horizontal band of the strip to the centred position.
            drawImage(g, this.image, 0, frame * imageHeight,
                    imageWidth, imageHeight, imageX, imageY, 0);
        } else {
            g.drawImage(this.image, imageX, imageY, 0);
        }
    }

    // -- Attribute Methods --

    public final void setAttribute(String name, Object value) {
        if (name.equals("src")) {
            // A source set through this attribute always loads as a single frame.
            loadSource((String) value, 1);
        } else if (name.equals("w")) {
            setWidth(((Integer) value).intValue());
        } else if (name.equals("h")) {
            setHeight(((Integer) value).intValue());
        } else if (name.equals("crop")) {
            this.crop = toBoolean(value);
        } else if (name.equals("frames")) {
            // Only the count changes; the current image is reinterpreted as a strip without
            // reloading.
            this.frames = ((Integer) value).intValue();
        } else if (name.equals("sequence")) {
            this.sequence = toIntArray(value);
        } else if (name.equals("fps")) {
            this.fps = ((Integer) value).intValue();
        } else if (name.equals("loop")) {
            this.loop = toBoolean(value);
        } else if (name.equals("deferred")) {
            // The current priority is kept when deferral is switched on.
            setDeferred(toBoolean(value), getPriority());
        } else if (name.equals("priority")) {
            // The deferred flag is kept; while it is off, the new priority is discarded because
            // setDeferred stores -1.
            setDeferred(isDeferred(), ((Integer) value).intValue());
        } else if (name.equals("cache")) {
            setCache(toBoolean(value));
        } else if (name.equals("onload") || name.equals("onerror")) {
            // A null value removes the handler instead of converting it.
            putHandler(name, value != null ? toAction(value, false) : null);
        } else {
            super.setAttribute(name, value);
        }
    }
    
    public final Object getAttribute(String name) {
        if (name.equals("src")) {
            return this.src;
        } else if (name.equals("w")) {
            return boxInt(this.width);
        } else if (name.equals("h")) {
            return boxInt(this.height);
        } else if (name.equals("crop")) {
            return boxBoolean(this.crop);
        } else if (name.equals("frames")) {
            return boxInt(this.frames);
        } else if (name.equals("sequence")) {
            return formatIntArray(this.sequence);
        } else if (name.equals("fps")) {
            return boxInt(this.fps);
        } else if (name.equals("loop")) {
            return boxBoolean(this.loop);
        } else if (name.equals("deferred")) {
            return boxBoolean(isDeferred());
        } else if (name.equals("priority")) {
            // Reads 0 when loading is not deferred.
            return boxInt(getPriority());
        } else if (name.equals("cache")) {
            return boxBoolean(isCache());
        } else if (name.equals("onload") || name.equals("onerror")) {
            Handler handler;
            return ((handler = getHandler(name)) != null) ?
                handler.toString() : null;
        } else {
            return super.getAttribute(name);
        }
    }

    // -- Document Methods --
    
    final Element create(Attributes attributes) {
        // Builds a new component from document attributes. Size, cache, handlers and deferral are
        // all set before the single loadSource call, and animation settings are applied after it.
        ImageComponent out = new ImageComponent((byte) 0);

        String src;
        int frames, width, height;
        boolean crop, deferred;
        int priority;
        
        // The generic attributes are applied first, before any image-specific setting.
        loadAttributes(out, attributes);
        src = attributes.getStringOr("src", null);
        frames = attributes.getIntOr("frames", 1);
        // At this point src is still null on out, so the reload inside setWidth and setHeight
        // loads nothing and only records the size.
        if ((width = attributes.getIntOr("w", -1)) != -1)
            out.setWidth(width);
        if ((height = attributes.getIntOr("h", -1)) != -1)
            out.setHeight(height);
        if ((crop = attributes.getFlag("crop", false)) != false)
            out.crop = crop;
        deferred = attributes.getFlag("deferred", false);
        priority = attributes.getIntOr("priority", 0);

        /* Set the cache mode before loading starts, as it decides
         * whether the loaded image is cached. */
        if (attributes.hasKey("cache")) {
            out.setCache(attributes.isSet("cache"));
        }

        /* Attach handlers */
        Object data;
        // Handlers are attached before loading so that a synchronous load can fire onload or
        // onerror.
        if ((data = attributes.getObject("onload")) != null)
            out.putHandler("onload", toAction(data, false));
        if ((data = attributes.getObject("onerror")) != null)
            out.putHandler("onerror", toAction(data, false));

        /* Set deferred loading and begin loading */
        out.setDeferred(deferred, priority);
        // This is the one real load; its deferral and cache behaviour come from the settings
        // above.
        out.loadSource(src, frames);

        int[] sequence;
        String input;
        // The sequence is applied after loading because loadSource resets it to null.
        if ((input = attributes.getStringOr("sequence", null)) != null
                && (sequence = Element.parseIntArray(input)) != null) {
            out.sequence = sequence;
        }

        int fps;
        // -1 marks an absent attribute, leaving the default fps (or the placeholder's) in place.
        if ((fps = attributes.getIntOr("fps", -1)) != -1) {
            out.fps = fps;
        }

        boolean loop;
        // Only a true value is copied, so a deferred load's placeholder looping is not switched
        // off here.
        if ((loop = attributes.getFlag("loop", false)) != false) {
            out.loop = loop;
        }
        return out;
    }



    // -- Helper Accessors --

    static Image loadImageOf(ImageComponent ic, String src, int frames) {
        // These package-level static accessors let other classes run the private loading steps and
        // set the loading state; each setter returns the value it assigned.
        return ic.loadImage(src, frames);
    }

    static String setSrcOf(ImageComponent ic, String src) {
        return ic.src = src;
    }

    static Image setImageOf(ImageComponent ic, Image image) {
        return ic.image = image;
    }

    static int setFramesOf(ImageComponent ic, int frames) {
        return ic.frames = frames;
    }

    static void notifyLoadOf(ImageComponent ic) {
        ic.notifyLoad();
    }
    
}
