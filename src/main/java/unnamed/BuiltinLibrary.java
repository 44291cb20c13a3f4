/*
 * Builds a single shared registry holding every builtin operation, once when the class loads, and
 * hands it to each new instance as its parent scope. A static initializer creates a SystemContext
 * and fills it group by group. Some helper objects register their own names, while for the others
 * each name is bound to a numeric id on one shared SpecialForm instance, which later dispatches on
 * that id. It also registers HTTP error defaults and the XML resource loaders with
 * ExternalFormatFunction. The registry is stored in the static field only after everything is
 * registered, so constructors only ever see the completed table.
 */
package unnamed;

import java.util.Enumeration;

/**
 * Manifest base context containing builtin library functions and special forms.
 */
public final class BuiltinLibrary extends ScopeContext {
    /**
     * Filled once by the static initializer and passed as the parent of every instance, so all
     * instances share the same builtin bindings; being static final, it is never reassigned.
     */
    private static final SystemContext globalRegistry;
    static {
    // Built up in this local variable and copied into globalRegistry only at the end, since a
    // static final field must be assigned exactly once.
    SystemContext registry = new SystemContext();

    ////////////////////////////////////////////////////////////////////////////
    // Core functions
    ////////////////////////////////////////////////////////////////////////////

    new ConditionSpecialForms().register(registry);

    // Core special forms come first; the ConditionSpecialForms and LispInterpreter objects
    // register their own names on the registry.
    new LispInterpreter().registerSpecialForms(registry);

    ////////////////////////////////////////////////////////////////////////////
    // List operations
    ////////////////////////////////////////////////////////////////////////////

    {
    SystemContext context = registry;
    // One evaluator instance serves every list operation. The number passed with each name is the
    // id it dispatches on, so that number, not the line's position, decides which operation runs.
    SpecialForm instance = new ListOpEvaluator();
    instance.defineSpecial(context, "list", 0);
    instance.defineSpecial(context, "car", 1);
    instance.defineSpecial(context, "cdr", 2);
    instance.defineSpecial(context, "elt", 3);
    instance.defineSpecial(context, "last", 4);
    instance.defineSpecial(context, "length", 5);
    instance.defineSpecial(context, "nthcdr", 6);
    instance.defineSpecial(context, "append", 7);
    instance.defineSpecial(context, "nconc", 8);
    instance.defineSpecial(context, "mapcar", 9);
    instance.defineSpecial(context, "mapc", 10);
    instance.defineSpecial(context, "getf", 11);
    // remf, push and pop go through defineMacro instead of defineSpecial.
    instance.defineMacro(context, "remf", 12);
    instance.defineSpecial(context, "member", 13);
    instance.defineSpecial(context, "remove", 14);
    instance.defineSpecial(context, "position", 15);
    instance.defineSpecial(context, "find", 16);
    instance.defineSpecial(context, "reverse", 17);
    instance.defineSpecial(context, "nreverse", 18);
    instance.defineSpecial(context, "cons", 19);
    instance.defineSpecial(context, "copy-list", 20);
    instance.defineSpecial(context, "listp", 21);
    instance.defineSpecial(context, "sort", 22);
    instance.defineSpecial(context, "shuffle", 23);
    instance.defineMacro(context, "push", 24);
    instance.defineMacro(context, "pop", 25);
    // car, cdr, elt and getf are registered a second time through defineSetfSpecial with their own
    // ids 26 to 29, so the plain operation and its setf form are separate entries under the same
    // name.
    instance.defineSetfSpecial(context, "car", 26);
    instance.defineSetfSpecial(context, "cdr", 27);
    instance.defineSetfSpecial(context, "elt", 28);
    instance.defineSetfSpecial(context, "getf", 29);
    // defineAlias links car with first and cdr with rest, after the car and cdr entries exist.
    context.defineAlias("car", "first");
    context.defineAlias("cdr", "rest");
    }

    ////////////////////////////////////////////////////////////////////////////
    // Miscellaneous functions
    ////////////////////////////////////////////////////////////////////////////

    new MiscFunctions().registerFunctions(registry);

    ////////////////////////////////////////////////////////////////////////////
    // String functions
    ////////////////////////////////////////////////////////////////////////////

    new StringFunctions().registerFunctions(registry);

    ////////////////////////////////////////////////////////////////////////////
    // File manipulation functions
    ////////////////////////////////////////////////////////////////////////////

    {
    SystemContext context = registry;
    SpecialForm instance = new FileFunctions();
    instance.defineSpecial(context, "available-size", 0);
    instance.defineSpecial(context, "total-size", 1);
    instance.defineSpecial(context, "file-exist-p", 2);
    instance.defineSpecial(context, "ls", 3);
    instance.defineSpecial(context, "file-copy", 4);
    instance.defineSpecial(context, "file-delete", 5);
    }

    ////////////////////////////////////////////////////////////////////////////
    // HTTP access functions
    ////////////////////////////////////////////////////////////////////////////

    {
    SystemContext context = registry;
    // Ids here match the case labels in HttpFunctions.evaluate; for example, make-url is case 0
    // and http-header is case 12.
    SpecialForm instance = new HttpFunctions();
    instance.defineSpecial(context, "make-url", 0);
    instance.defineSpecial(context, "http-post-file", 1);
    instance.defineSpecial(context, "http-post-form", 2);
    instance.defineSpecial(context, "http-post-string", 3);
    instance.defineSpecial(context, "http-get", 4);
    instance.defineSpecial(context, "http-get-file", 5);
    instance.defineSpecial(context, "http-get-string", 6);
    instance.defineSpecial(context, "unpack-archive", 7);
    instance.defineSpecial(context, "upload-size", 8);
    instance.defineSpecial(context, "download-size", 9);
    instance.defineSpecial(context, "http-cache-size", 10);
    // flush-http-cache is declared with defineFunction, unlike the other HTTP entries, which use
    // defineSpecial.
    instance.defineFunction(context, "flush-http-cache", 11);
    // http-header is registered only as a setf place, used as (setf (http-header name) value).
    instance.defineSetfFunction(context, "http-header", 12);
    }

    ////////////////////////////////////////////////////////////////////////////
    // External format parser functions
    ////////////////////////////////////////////////////////////////////////////

    new ExternalFormatFunction().registerFunctions(registry);

    {
    SystemContext context = registry;
    // Ids here are not in line order: property uses 1 while its setf form, defined last, uses 2,
    // so sleep starts at 3.
    SpecialForm instance = new SystemCommandExecutor();
    instance.defineSpecial(context, "exit", 0);
    instance.defineSpecial(context, "property", 1);
    instance.defineSpecial(context, "sleep", 3);
    instance.defineSpecial(context, "schedule", 4);
    instance.defineSpecial(context, "platform-request", 5);
    instance.defineSpecial(context, "voice-call", 6);
    instance.defineSpecial(context, "vibrate", 7);
    instance.defineFunction(context, "register-alarm", 8);
    instance.defineFunction(context, "autostart-p", 9);
    instance.defineFunction(context, "register-autostart", 10);
    instance.defineSetfFunction(context, "property", 2);
    }

    ////////////////////////////////////////////////////////////////////////////
    // Telephony functions
    ////////////////////////////////////////////////////////////////////////////

    {
    SystemContext context = registry;
    SpecialForm instance = new TelephonyFunctions();
    instance.defineSpecial(context, "send-sms", 0);
    instance.defineSpecial(context, "get-contacts", 1);
    }

    ////////////////////////////////////////////////////////////////////////////
    // Audio functions
    ////////////////////////////////////////////////////////////////////////////

    new AudioFunctions().registerFunctions(registry);

    ////////////////////////////////////////////////////////////////////////////
    // Logging and debug functions
    ////////////////////////////////////////////////////////////////////////////

    {
    SystemContext context = registry;
    // Log ids do not follow the line order: log-info is 0, log-error 1, log-debug 2 and
    // log-warning 3. Each name carries the id passed beside it, whatever its position.
    SpecialForm instance = new LogFunctions();
    instance.defineSpecial(context, "log-info", 0);
    instance.defineSpecial(context, "log-warning", 3);
    instance.defineSpecial(context, "log-debug", 2);
    instance.defineSpecial(context, "log-error", 1);
    instance.defineSpecial(context, "log-stat", 4);
    instance.defineSpecial(context, "send-stats", 5);
    }

    ////////////////////////////////////////////////////////////////////////////
    // GUI markup tags and commands
    ////////////////////////////////////////////////////////////////////////////

    {
    SystemContext context = registry;
    // make-pane takes id 0 on this ElementTag; the loop then hands out further ids from its
    // nextTagId counter.
    ElementTag instance = new ElementTag();
    instance.defineSpecial(context, "make-pane", 0);
    // Every type name known to ObjectRegistry2 becomes a markup tag macro.
    for (Enumeration types = ObjectRegistry2.getTypeNames();
         types.hasMoreElements();
        )
    {
        String type = (String) types.nextElement();
        // Tags are keyword-style names; for example, a type named Button becomes :button.
        String tag = ":" + type.toLowerCase();
        // nextTagId++ gives each tag the next unused id and advances the counter, so the tags
        // registered here get consecutive ids in enumeration order.
        instance.defineMacro(context, tag, instance.nextTagId++);
    }
    }

    new WidgetCommands().registerCommands(registry);

    ////////////////////////////////////////////////////////////////////////////
    // Suites and widgets
    ////////////////////////////////////////////////////////////////////////////

    {
    SystemContext context = registry;
    // Suite and widget ids run from 0 to 23. with-current-suite is defined through defineSimple
    // with no id, and 17 is not passed to any name here.
    SpecialForm instance = new SuiteFunctions();
    instance.defineFunction(context, "get-suites", 0);
    instance.defineFunction(context, "find-suite", 1);
    instance.defineFunction(context, "suite-folder", 2);
    instance.defineFunction(context, "suite-widgets", 3);
    instance.defineFunction(context, "delete-suite", 4);
    instance.defineFunction(context, "restack-suite", 5);
    instance.defineFunction(context, "deletable-suite-p", 6);
    instance.defineSpecial(context, "widget-name", 7);
    instance.defineSpecial(context, "widget-icon", 8);
    instance.defineSpecial(context, "widget-property", 9);
    // widget-property is both read with id 9 and a setf place with id 10.
    instance.defineSetfFunction(context, "widget-property", 10);
    instance.defineFunction(context, "widget-main-page", 11);
    instance.defineFunction(context, "widget-preview-page", 12);
    instance.defineFunction(context, "widget-update-main-page", 13);
    instance.defineFunction(context, "widget-update-preview-page", 14);
    instance.defineSpecial(context, "get-current-suite", 15);
    instance.defineSpecial(context, "set-current-suite", 16);
    instance.defineSimple(context, "with-current-suite");
    instance.defineFunction(context, "make-downloader", 18);
    instance.defineFunction(context, "make-direct-downloader", 19);
    instance.defineFunction(context, "installation-pathname", 20);
    instance.defineFunction(context, "verify-disk-space", 21);
    instance.defineFunction(context, "download-suite", 22);
    instance.defineFunction(context, "cancel-downloader", 23);
    }

    {
    new HttpError().registerDefaults();
    }

    ////////////////////////////////////////////////////////////////////////////
    // XML MIME types support
    ////////////////////////////////////////////////////////////////////////////

    ResourceLoader[] XMLLoaders = {
        new XmlFormat(),
        new UiFormatLoader(),
        new ConsFormatLoader(),
    };
    // Each XML-based loader is registered globally with ExternalFormatFunction.
    // HttpFunctions.readResponse later looks up the loader for application/xml this way, so XML
    // responses need a loader registered under that type.
    for (int i = 0; i < XMLLoaders.length; ++i) {
        ExternalFormatFunction.registerFormat(XMLLoaders[i]);
    }

    ////////////////////////////////////////////////////////////////////////////

    globalRegistry = registry;
    }

    /** Default constructor */
    public BuiltinLibrary() { super(globalRegistry); }

}
