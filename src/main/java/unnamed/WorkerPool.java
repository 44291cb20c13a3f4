/*
 * Runs Runnable jobs on a fixed set of WorkerThreads that pull from one queue per priority level,
 * highest index first. Threads start on the first execute() after construction or stop(). take()
 * waits on the pool's monitor until a job arrives, or returns null once running is cleared. stop()
 * wakes all waiters, marks each worker stopped and joins its thread; clear() drops queued jobs
 * only.
 */
package unnamed;

public final class WorkerPool {
	private int maxPriority = 0;
	private Queue[] queues;
	private WorkerThread[] workers;

	private boolean running = false;


	public WorkerPool() { this("Scheduler"); }

	private WorkerPool(String name) {
		this(name, 1, 1);
	}

	public WorkerPool(String name, int priorityLevels, int workerCount) {
		// priorityLevels must be at least 1, and execute() accepts priorities 0 to priorityLevels
		// - 1.
		maxPriority = priorityLevels - 1;
		queues = new Queue[priorityLevels];
		for(int level = 0; level < priorityLevels; ++level) {
			queues[level] = new Queue();
		}
		workers = new WorkerThread[workerCount];
		for(int workerIdx = 0; workerIdx < workerCount; ++workerIdx) {
			// Workers are numbered from 1 only when there are several; a single worker gets 0.
			workers[workerIdx] = new WorkerThread(
				this, name, workerCount > 1 ? workerIdx + 1 : 0);
		}
	}

	public final void stop() {
		if(running) {
			running = false;

			synchronized(this) {
				this.notifyAll();
			}

			for(int workerIdx = 0; workerIdx < workers.length; ++workerIdx) {
				WorkerThread worker;

				(worker = workers[workerIdx]).stopped = true;

				try {
					if(worker.thread != null) worker.thread.join();
					worker.thread = null;
				} catch(InterruptedException error) {
				}
			}
		}
	}

	public final void execute(Runnable job, int priority) {
		synchronized(this) {
			WorkerThread worker;

			if(!running) {
				running = true;

				for(int workerIdx = 0; workerIdx < workers.length; ++workerIdx) {
					(worker = workers[workerIdx]).stopped = false;

					worker.thread =
						new Thread(worker, worker.name);
					worker.thread.start();
				}
			}
			queues[priority].enqueue(job);
			this.notify();
		}
	}

	final Runnable take() {
		synchronized(this) {
			while(running) {
				for(int priorityLevel = maxPriority; priorityLevel >= 0; --priorityLevel) {
					if(!queues[priorityLevel].isEmpty()) return (Runnable) queues[priorityLevel].dequeue();
				}

				try {
					this.wait();
				} catch(InterruptedException error) {
				}
			}
			return null;
		}
	}

	public final void clear() {
		synchronized(this) {
			for(int priorityLevel = maxPriority; priorityLevel >= 0; --priorityLevel) {
				queues[priorityLevel].removeAllElements();
			}
		}
	}
}
