package app.util;

import java.util.AbstractQueue;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Request queues of the list loaders. Callers add with offer() and drop the oldest entry with
 * poll(); the worker takes with pollQueue(), which serves the newest request first, so the items
 * the user scrolled to last are loaded before older ones.
 */
public final class Queues {

	public static <T> AbstractQueue<T> createQueue() {
		return new LinkedBlockingDeque<T>();
	}

	/**
	 * Takes the most recently offered element, or null when the queue is empty.
	 */
	public static <T> T pollQueue(AbstractQueue<T> queue) {
		if (queue instanceof BlockingDeque) {
			return ((BlockingDeque<T>) queue).pollLast();
		}
		return queue.poll();
	}
}
