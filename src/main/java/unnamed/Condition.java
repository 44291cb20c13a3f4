package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public class Condition extends RuntimeException
    implements ConditionFactory, Value
{
    private static final Class baseExceptionClass;
    /**
     * One table holds two kinds of mapping: LispSymbol to exception Class, and exception Class to
     * ConditionFactory.
     */
    private static final Hashtable handlers;
    protected Exception cause;
    
    static {
        baseExceptionClass = new Exception().getClass();
        handlers = new Hashtable();
        
        // Register wrapper for base java.lang.Exception,
        // this acts as a default mapping for all unknown types
        new Condition().registerDefaults();
    }
    
    /**
     * Symbols with no registration fall back to java.lang.Exception, whose wrapper acts as the
     * generic one.
     */
    private static Class lookupHandlerClass(final LispSymbol controlType) {
        Class exceptionClass;
        if ((exceptionClass = (Class) handlers.get(controlType)) != null)
            return exceptionClass;
        return baseExceptionClass;
    }
    
    /**
     * Register an error mapping from a control type to a Java exception.
     *
     * @param controlType the control type
     * @param exception an exception whose class is mapped
     * @param wrapper a wrapper to use for the given exception class
     */
    public static void register(final String controlType,
        final Exception exception,
        final ConditionFactory wrapper) {
        // Two control types sharing an exception class share one wrapper. The later registration
        // replaces it for both.
        handlers.put(NodeRegistry.getOrCreate(controlType), exception.getClass());
        handlers.put(exception.getClass(), wrapper);
    }
    
    /**
     * Build a Condition based upon a LispSymbol.  This method looks
     * for a wrapper for the exception class mapped to the symbol, then
     * calls its wrapParams() method
     */
    public static Condition signal(final LispSymbol symbol,
        final Enumeration params)
        {
            final ConditionFactory handler;
            // The wrapper is found through the symbol's exception class, never directly from the
            // symbol.
            handler = (ConditionFactory)
                handlers.get(lookupHandlerClass(symbol));
            return handler.wrapParams(symbol, params);
        }
        
        /**
         * Build a Condition based upon a Java exception.  This method looks
         * for a wrapper for the Class of the argument, then
         * calls its wrapError() method
         */
        public static Condition coerce(final Exception exception) {
            // Existing conditions are returned unchanged, so coercing twice gives the same object.
            if (exception instanceof Condition)
                return (Condition) exception;
            
            ConditionFactory handler;
            // The lookup uses the exact class. A subclass such as java.io.EOFException gets the
            // generic wrapper, not the one registered for IOException.
            if ((handler = (ConditionFactory)
                handlers.get(exception.getClass()))
                != null) {
                return handler.wrapError(exception);
            }
            // No handler, map all unknown exceptions to a generic condition
            handler = (ConditionFactory)
                handlers.get(baseExceptionClass);
            return handler.wrapError(exception);
        }
        
        /**
         * Don't allow us to be instantiated on our own
         */
        protected Condition() {
            // empty
        }
        
        /**
         * Construct a Condition to wrap a specified Exception object.
         *
         */
        protected Condition(final Exception cause) {
            this.cause = cause;
        }
        
        /**
         * Return the message associated with the Condition, by
         * querying our cause
         */
        public String getMessage() {
            // Needs a cause; the no-argument constructor leaves it null.
            return cause.getMessage();
        }
        
        /**
         * Return the cause of the Condition
         */
        public final Exception getCause() {
            return cause;
        }
    
    /**
     * Accepts a single symbol, or a list (or sym ...) that matches if any listed symbol does. Any
     * other shape never matches, and non-symbols inside an or list throw ClassCastException.
     */
    public final boolean matches(final Value handlerType) {
        if (handlerType instanceof LispSymbol)
            return matchesType((LispSymbol) handlerType);
        if (handlerType instanceof Pair) {
            final Value maybeOr;
            if ((maybeOr = ((Pair) handlerType).getCar()) instanceof LispSymbol
                && ((LispSymbol) maybeOr).getName().equals("or")) {
                ListIterator iterator = new ListIterator(((Pair) handlerType).getCdr());
                while (iterator.hasNext()) {
                    if (matchesType((LispSymbol) iterator.next()))
                        return true; }
                return false;
            }
        }
        return false;
    }
    
    private boolean matchesType(final LispSymbol controlType) {
        // Uses isInstance, so subclasses match. A ClassCastException cause matches "error",
        // because "error" maps to Exception.
        return lookupHandlerClass(controlType).isInstance(cause);
    }
    
    /**
     * This instance becomes the wrapper for every built-in type, including the Exception fallback
     * used by coerce() and lookupHandlerClass().
     */
    public void registerDefaults() {
        register("error", new Exception(), this);
        register("type-error", new ClassCastException(), this);
        register("undefined-function", new ScriptException(), this);
        register("unbound-variable", new UnboundVariableException(), this);
        register("io-error", new IOException(), this);
    }
    
    public Condition wrapError(final Exception exception) {
        return new Condition(exception);
    }
    
    /**
     * Parameters are joined with no separator: string values as raw text, others via toString().
     * The symbol name picks the exception class, and unknown names give a plain Exception.
     */
    public Condition wrapParams(final LispSymbol symbol,
        final Enumeration params) {
        final StringBuffer builder = new StringBuffer();
        while (params.hasMoreElements()) {
            final Value value;
            if ((value = (Value) params.nextElement()) instanceof StringValue)
                builder.append(((StringValue) value).text);
            else
                builder.append(value.toString()); }
        final String message = builder.toString();
        final String symbolText;
        if ((symbolText = symbol.getName()).equals("type-error"))
            return new Condition(new ClassCastException(message));
        if (symbolText.equals("undefined-function"))
            return new Condition(new ScriptException(message));
        if (symbolText.equals("unbound-variable"))
            return new Condition(new UnboundVariableException(message));
        if (symbolText.equals("io-error"))
            return new Condition(new IOException(message));
        return new Condition(new Exception(message));
    }
    
    public final Value apply(final Environment environment) {
        return this;
    }
    
    /**
     * Identity equality; hashCode keeps the Object hash to stay consistent with it.
     */
    public final boolean equals(final Object object) {
        if (this == object)
            return true;
        return false;
    }
    
    public final String toString() {
        return "#<Condition " + cause + ">";
    }
    
    public final Object getValue() {
        // A new EvaluationException is built on every call.
        return new EvaluationException(cause);
    }
    
    public final int hashCode() {
        return super.hashCode();
    }
}
