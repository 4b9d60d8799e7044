// Stand-in for the support library's AsyncTaskCompat (obfuscated as android.a.c.c.c): starts a task
// on a shared pool of worker threads, in parallel with the others.
package android.a.c.c;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class c_2 {

	private static final AtomicInteger COUNT = new AtomicInteger();

	private static final ExecutorService POOL = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "AsyncTask #" + COUNT.incrementAndGet());
			t.setDaemon(true);
			return t;
		}
	});

	private c_2() {
	}

	/** executeParallel(task, params): returns the task, whose field e gives its result. */
	@SafeVarargs
	public static <Params, Progress, Result> a_2<Params, Progress, Result> a(a_2<Params, Progress, Result> task,
			Params... params) {
		return task.execute(POOL, params);
	}
}
