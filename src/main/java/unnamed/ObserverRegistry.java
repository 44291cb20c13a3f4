/*
 * Keeps one program-wide list of objects through static methods only; register appends to it, and
 * clear empties it through its items.
 */
package unnamed;

public final class ObserverRegistry {
    
    private final static ObjectList registry = new ObjectList();
    
    static {
        new ObjectList();
    }
    
    private ObserverRegistry() {
        
    }
    
    public static void clear() {
        ObserverRegistry.registry.items.removeAllElements();
    }
    
    public static void register(Object node) {
        ObserverRegistry.registry.addElement(node);
    }
}
