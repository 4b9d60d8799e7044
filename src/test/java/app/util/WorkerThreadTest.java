package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.AbstractQueue;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/** A loader worker as DataLoader and ThumbnailLoader run one: newest request first, cancel sticks. */
@RunWith(RobolectricTestRunner.class)
public class WorkerThreadTest {

    @Test
    public void servesNewestRequestFirstAndStopsWhenCancelled() throws Exception {
        final AbstractQueue<Integer> queue = Queues.createQueue();
        for (int i = 1; i <= 4; i++) {
            queue.offer(i);
        }
        // a full queue drops its oldest request
        queue.poll();

        final List<Integer> served = new ArrayList<>();
        final AtomicReference<WorkerThread> current = new AtomicReference<>();
        final CountDownLatch drained = new CountDownLatch(1);
        WorkerThread worker = new WorkerThread(() -> {
            current.set(WorkerThread.current());
            Integer request;
            while ((request = Queues.pollQueue(queue)) != null) {
                served.add(request);
            }
            drained.countDown();
            // idle until cancelled; the sleep's InterruptedException clears the thread's flag
            while (!WorkerThread.current().isInterrupted()) {
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException ignored) {
                }
            }
        }, "loader");
        worker.start();

        assertTrue(drained.await(5, TimeUnit.SECONDS));
        assertEquals(Arrays.asList(4, 3, 2), served);
        assertSame(worker, current.get());
        assertNull(WorkerThread.current());

        worker.interrupt();
        worker.join(5000);
        assertFalse("a cancelled worker ends even after its interrupt was consumed", worker.isAlive());
        assertTrue(worker.cancelled);
    }
}
