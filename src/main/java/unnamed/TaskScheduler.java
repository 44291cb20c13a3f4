package unnamed;

/**
 * Global queue dispatching tasks to worker threads.
 */
public final class TaskScheduler {

	private TaskScheduler() {
	}

	private static final WorkerPool queue = new WorkerPool();

	/**
	 * Starts running the given task on a worker thread.
	 * 
	 * @param task
	 *            to be executed
	 */
	public static void execute(final Task task) {
		// Every task shares one pool and is queued with the same second argument, 0.
		queue.execute(task, 0);
	}

}
