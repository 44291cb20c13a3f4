package unnamed;

import java.util.Enumeration;

/**
 * Makes the conditions of one type.
 */
public interface ConditionFactory {
	Condition wrapError(Exception exc);

	/**
	 * Makes a condition of the given error type that carries the values.
	 */
	Condition wrapParams(LispSymbol errorType, Enumeration values);
}
