package unnamed;

/**
 * Test helper: runs script source the way the program runs a page, in a
 * BuiltinLibrary scope with a fresh object registry, through ScriptEngine.eval.
 * (Compile it with Emulator.java.)
 */
@org.junit.Ignore("a test helper, not a test")
public final class Scripts {
    private Scripts() {
    }

    /** Evaluates source in a fresh scope; returns the last value as a Java object (nil is null). */
    public static Object eval(String source) {
        // Each call gets a fresh scope, so definitions do not carry over to the next eval. State
        // kept outside the scope, such as installed suites, does carry over.
        return eval(source, newScope());
    }

    /** Evaluates source in a fresh scope; returns the last value as text ("null" for nil). */
    public static String show(String source) {
        return String.valueOf(eval(source));
    }

    /** Evaluates source in the given scope, so that several scripts can share it. */
    public static Object eval(String source, Scope scope) {
        return ScriptEngine.eval(new StringCharReader(source), scope);
    }

    /** A fresh top-level scope, as Main makes one for a page (on the emulated device, see Emulator). */
    public static Scope newScope() {
        // The emulated device is set up before the library scope is made.
        Emulator.init();
        Scope scope = new BuiltinLibrary();
        // Each scope gets its own registry, so names registered by one script are not seen by the
        // next.
        scope.setRegistry(new ObjectRegistry());
        return scope;
    }
}
