package app.util;

/**
 * Background thread for the app's jobs. Interrupting it also raises {@link #cancelled}, which stays
 * set, so long loops (line breaking, highlighting, loaders) can poll it even after a caught
 * InterruptedException has cleared the thread's own flag.
 */
public class WorkerThread extends Thread {

	/**
	 * Set once by interrupt() and never cleared.
	 */
	public volatile boolean cancelled;

	public WorkerThread() {
		super();
	}

	public WorkerThread(Runnable task) {
		super(task);
	}

	public WorkerThread(Runnable task, String name) {
		super(task, name);
	}

	public WorkerThread(ThreadGroup group, Runnable task, String name) {
		super(group, task, name);
	}

	/**
	 * The worker running the caller, or null when the caller is on another kind of thread.
	 */
	public static WorkerThread current() {
		Thread thread = Thread.currentThread();
		return thread instanceof WorkerThread ? (WorkerThread) thread : null;
	}

	@Override
	public void interrupt() {
		cancelled = true;
		super.interrupt();
	}

	/**
	 * True once the worker was cancelled, even when the interrupt flag itself was consumed.
	 */
	@Override
	public boolean isInterrupted() {
		return cancelled || super.isInterrupted();
	}
}
