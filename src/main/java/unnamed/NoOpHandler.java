/*
 * Declares a final, stateless class whose only member is an empty constructor.
 */
package unnamed;

final class NoOpHandler {
    /**
     * Package-private, so only code in this package can create instances.
     */
    NoOpHandler() {
    }
}
