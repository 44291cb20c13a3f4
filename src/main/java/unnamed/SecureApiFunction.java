package unnamed;

/**
 * Function whose invocation is checked against the security policy.
 */
public final class SecureApiFunction extends MacroFunction {

	public SecureApiFunction(final String name, final SpecialForm spf) {
		super(name, 17, spf);
	}

	protected final Value invoke(final Pair args, final Environment lex,
			final Environment dyn) {
		// Throws SecurityException before the call when the current suite is not root.
		SecurityPolicy.checkPermission(
				"com.solvarex.mobin.script.ScriptEngine.api.invoke", this);
		return super.invoke(args, lex, dyn);
	}

}
