package unnamed;

final class ThresholdCounter implements Stepper {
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
	public final boolean advance(int iid) {
		accumulated += iid;
		if (accumulated < threshold) {
			return true;
		}
		UiThread.execute(new StopTask(this));
		return false;
	}
}
