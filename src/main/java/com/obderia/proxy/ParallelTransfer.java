/*
 * Runs a batch by giving each queued task its own HttpTransfer on a fixed thread pool: ranged
 * tasks upload with download and plain tasks use fetch. Running transfers are tracked so that
 * cancel and setMaxSpeed reach them. The first IOException cancels the whole batch and is rethrown
 * once the pool finishes. The wait for the pool is capped at thirty minutes.
 */
package com.obderia.proxy;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import com.common.base.app.util.error.report.DocumentUtil;

public final class ParallelTransfer extends BatchTransfer {
    private final List<HttpTransfer> activeTransfers = Collections.synchronizedList(new ArrayList());

    public ParallelTransfer(Context context) {
        super(context);
    }

    @Override
    public final void cancel() {
        super.cancel();
        synchronized (this.activeTransfers) {
            for (HttpTransfer transfer : this.activeTransfers) {
                transfer.cancel();
            }
        }
    }

    @Override
    protected final void runTransfers(int numWorkers) throws IOException {
        // At least one worker, even when numWorkers is zero or negative.
        ExecutorService worker_pool = Executors.newFixedThreadPool(Math.max(numWorkers, 1));
        // Collects failures from worker threads; only the first one is rethrown.
        final List doIOExceptions = new ArrayList();
        for (final Task task : tasks) {
            if (this.cancelled.get()) {
                break;
            }
            worker_pool.execute(new Runnable() {
                @Override
                public final void run() {
                    // Tasks still queued when the batch is cancelled return without starting.
                    if (ParallelTransfer.this.cancelled.get()) {
                        return;
                    }
                    try {
                        HttpTransfer htr = new HttpTransfer(ParallelTransfer.this.context);
                        htr.setListener(ParallelTransfer.this.listener);
                        // Each transfer starts with the batch's current limit, and later changes
                        // reach it through setMaxSpeed.
                        htr.setMaxSpeed(ParallelTransfer.this.maxSpeed);
                        ParallelTransfer.this.activeTransfers.add(htr);
                        try {
                            if (task.ranged) {
                                htr.download(task.uri, task.offset, task.totalSize, task.lastModified, task.url);
                            } else {
                                htr.fetch(task.url, task.uri, task.offset);
                            }
                        } finally {
                            ParallelTransfer.this.activeTransfers.remove(htr);
                        }
                    } catch (IOException e) {
                        // One failure cancels every running transfer, so the batch stops early.
                        ParallelTransfer.this.cancel();
                        doIOExceptions.add(e);
                    }
                }
            });
        }
        worker_pool.shutdown();
        int ms = 0;
        // Waits in 10 s slices up to 1800000 ms (thirty minutes); an interrupt stops the wait at
        // once.
        while (ms < 1800000) {
            try {
                if (worker_pool.awaitTermination(10, TimeUnit.SECONDS)) {
                    break;
                }
                ms += 10000;
            } catch (InterruptedException e2) {
                DocumentUtil.logException(e2);
                break;
            }
        }
        // On timeout, running transfers are cancelled and workers are interrupted. A recorded
        // failure is thrown in place of the timeout error.
        if (!worker_pool.isTerminated()) {
            cancel();
            worker_pool.shutdownNow();
            if (doIOExceptions.size() == 0) {
                throw new IOException("Transfer did not complete in time");
            }
        }
        if (doIOExceptions.size() > 0) {
            throw ((IOException) doIOExceptions.get(0));
        }
    }

    @Override
    public final void setMaxSpeed(long maxSpeed) {
        super.setMaxSpeed(maxSpeed);
        // Locks while iterating because workers add and remove transfers at the same time.
        synchronized (this.activeTransfers) {
            for (HttpTransfer transfer : this.activeTransfers) {
                transfer.setMaxSpeed(this.maxSpeed);
            }
        }
    }
}
