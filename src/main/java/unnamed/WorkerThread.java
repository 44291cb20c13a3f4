package unnamed;

/**
 * Runnable executed by the threads of a WorkerPool.
 */
final class WorkerThread implements Runnable {

	/**
	 * Name of the thread.
	 */
	String name;

	/**
	 * Active thread.
	 */
	Thread thread;

	/**
	 * Flag indicating that the thread has been stopped.
	 */
	boolean stopped;

	private final WorkerPool owner;

	/**
	 * Constructor.
	 * 
	 * @param name
	 *            of the thread
	 * @param threadNumber
	 *            if given, will be appended to the thread name to produce:
	 *            name + " #" + threadNumber
	 */
	public WorkerThread(final WorkerPool owner, String name,
			final int threadNumber) {
		this.owner = owner;
		thread = null;
		// Starts out stopped, so run exits at once until stopped is cleared.
		stopped = true;
		if (threadNumber != 0)
			name += " #" + threadNumber;
		this.name = name;
	}

	/**
	 * Fetches tasks from the pool and runs them until stopped or until the pool
	 * has no task left.
	 */
	public final void run() {

		for (; !stopped;) {
			try {
				final Runnable r = owner.take();
				// A null task from the pool ends this worker.
				if (r == null)
					break;
				r.run();
			} catch (final Throwable e) {
				Log.error(e);
			}

			Thread.yield();
		}
	}

}
