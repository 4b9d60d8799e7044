package com.fenbemex.widgets;

import com.fenbemex.ProgressListener;

/**
 * Progress of a copy made for a load thread: once that thread is interrupted the copy stops.
 */
final class CancelableProgress extends ProgressListener {

	private final Thread thread;

	CancelableProgress(Thread thread) {
		this.thread = thread;
	}

	@Override
	public void onProgress(long progress, long total) {
		if (thread.isInterrupted()) {
			throw CancelableProgress.<RuntimeException>sneakyThrow(new InterruptedException());
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> T sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}
}
