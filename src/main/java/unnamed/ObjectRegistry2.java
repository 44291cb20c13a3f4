package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A registry of constructible application-level objects, used to deserialize
 * resources. Objects are identified by their type names.
 *
 */
public final class ObjectRegistry2 {

    /**
     * Holds static state only; it is never instantiated.
     */
    private ObjectRegistry2() {
    }

    /**
     * A hashtable mapping application-level object type names to factory objects.
     */
    private final static Hashtable types = new Hashtable();

    /*
     * register built-in classes.
     */
    static {
        // types is declared above this block, so it is initialized before register runs. Each
        // instance is stored under its getKind() value; a repeated kind replaces the earlier
        // entry, so paired flag variants stay apart only if their kinds differ.
        register(Style.WHITE);
        register(FontElement.DEFAULT);
        register(ScrollBar.NONE);

        register(new FrameWidget());

        register(new BoxLayout(true));
        register(new BoxLayout(false));

        register(new CardContainer(false));
        register(new CardContainer(true));

        register(new CarpetWidget(null));

        register(new TableWidget());
        register(new TableRow());

        register(new Carousel(1));
        register(new BasicElement());

        register(new WheelGadget());

        register(new Scroller());

        register(new ImageComponent((byte) 0));
        register(new TileComponent(1, 1, null, 1, 1));

        register(new TextElement(null));

        register(new Ticker(null));

        register(new TagCloud(null, null));

        register(new TextInput(-1, 0));
        register(new FixedSpacer(0, 0));
        register(new FillSpacer(true));
        register(new FillSpacer(false));

        register(new MediaGadget("video", null));
        register(new MediaGadget("audio", null));

        register(new PlainElement());

        register(new SlideTransition(false));
        register(new SlideTransition(true));
        register(new FadeTransition());
        register(new ZoomEffect(false));
        register(new ZoomEffect(true));
        register(new FlipEffect());
        register(new CustomTransition(-1));
        register(new ContractAnimation(true));
        register(new ContractAnimation(false));

        register(new ScriptElement(null));
    }

    /**
     * Register a modifiable object.
     *
     * @param object the object to register.
     */
    private static void register(final Element object) {
        // Registered instances act as templates; create asks them for new elements rather than
        // returning them.
        types.put(object.getKind(), object);
    }

    /**
     * Enumerate the names of registered modifiable objects.
     *
     * @return an <code>Enumeration</code> of strings.
     */
    public static Enumeration getTypeNames() {
        // Returns the keys of the shared table, not a copy.
        return types.keys();
    }

    /**
     * Check that the given attributes correspond to valid attributes for
     * the object.
     *
     * @param plugin the object whose attributes are checked.
     * @param preferences the set of attributes to validate.
     * @throws IllegalArgumentException if an invalid attribute is found.
     */
    private static void validateAttributes(
            final Element plugin,
            final Attributes preferences) {
        // The valid attribute names are exactly those the element writes through writeAttributes.
        final ObjectList available = new ObjectList();
        plugin.writeAttributes(available);

        // for each preference, validate that it is a valid property.

        for (final Enumeration e = preferences.enumerateKeys(); e.hasMoreElements();) {
            final String attr = (String) e.nextElement();
            if (!available.items.contains(attr)) {
                throw new IllegalArgumentException("Invalid attribute '" + attr + "'");
            }
        }
    }

    /**
     * Construct a modifiable object of the given type, using the attributes
     * provided.
     *
     * @param type     the type of object to construct.
     * @param options  an <code>Attributes</code> object.
     * @return a new modifiable object.
     * @throws IllegalArgumentException if the object type is not found, or an invalid attribute is detected.
     */
    public static Element create(final String type, final Attributes options) {
        // An unregistered type name throws instead of returning null.
        final Element element = (Element) types.get(type);
        if (element == null) {
            throw new IllegalArgumentException("Unknown object type '" + type + "'");
        }
        // Creation runs before validation, so the element is built from the options even when an
        // attribute is then rejected.
        final Element elem2 = element.create(options);
        validateAttributes(elem2, options);
        return elem2;
    }
}
