package unnamed;

public final class ThreadSlot {
	public Thread thread = null;
	public int pendingCount = 0;
}
