/*
 * Runnable that, when run, schedules a ScopedTask carrying its owner and environment.
 */
package unnamed;

final class DeferredAction
implements Runnable {
	final Owner owner;
	final Environment context;

	DeferredAction(Owner owner, Environment environment) {
		this.owner = owner;
		this.context = environment;
	}

	public final void run() {
		TaskScheduler.execute(new ScopedTask(this));
	}
}
