// Stand-in for the support library's ModernAsyncTask (obfuscated as android.a.c.c.a): runs a(params)
// on a worker thread and hands its result to a(result), or to b(result) once cancelled, on the main
// thread.
package android.a.c.c;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class a_2<Params, Progress, Result> {

	private Params[] params;

	/** The future the worker runs; get() waits for the result. */
	public final FutureTask<Result> e;

	/** Set once the task is cancelled. */
	public final AtomicBoolean f = new AtomicBoolean();

	private final AtomicBoolean started = new AtomicBoolean();

	private final AtomicBoolean invoked = new AtomicBoolean();

	public a_2() {
		e = new FutureTask<Result>(new Callable<Result>() {
			@Override
			public Result call() {
				invoked.set(true);
				Result result = null;
				try {
					if (!f.get()) {
						result = a(params);
					}
					return result;
				} finally {
					post(result);
				}
			}
		}) {
			@Override
			protected void done() {
				// cancelled before the worker ran: b(null) still follows
				if (!invoked.get()) {
					post(null);
				}
			}
		};
	}

	/** doInBackground(params), on the worker thread. */
	protected abstract Result a(Params... params);

	/** onPostExecute(result), on the main thread when the task was not cancelled. */
	protected void a(Result result) {
	}

	/** onCancelled(result), on the main thread instead of a(result) when the task was cancelled. */
	protected void b(Result result) {
	}

	/** cancel: a(result) will not be called; a running a(params) may check f. */
	public final boolean a() {
		f.set(true);
		return e.cancel(false);
	}

	final a_2<Params, Progress, Result> execute(Executor executor, Params... params) {
		if (!started.compareAndSet(false, true)) {
			throw new IllegalStateException("Cannot execute task: the task has already been executed");
		}
		this.params = params;
		executor.execute(e);
		return this;
	}

	private void post(final Result result) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (f.get()) {
					b(result);
				} else {
					a(result);
				}
			}
		});
	}
}
