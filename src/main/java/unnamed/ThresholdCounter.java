/*
 * Adds each elapsed amount to a running total and, once the total reaches threshold, schedules a
 * DeferredAction for owner and target and returns false; before that it returns true.
 */
package unnamed;

final class ThresholdCounter implements Detachable {
	private final int threshold;
	private int accumulated;
	final Owner owner;
	final Environment target;
	ThresholdCounter(int threshold, Owner owner, Environment target) {
		this.threshold = threshold;
		this.owner = owner;
		this.target = target;
		this.accumulated = 0;
	}
	public final boolean handleEvent(int elapsed) {
		accumulated += elapsed;
		if (accumulated < threshold) {
			return true;
		}
		TaskScheduler.execute(new ScopedTask(new DeferredAction(owner, target)));
		return false;
	}
}
