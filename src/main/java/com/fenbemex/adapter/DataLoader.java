/*
 * Queues requests that pair a file record with the list item view showing it, and drains them on a
 * worker thread. The worker resolves each record's archive, loads its info and reports back
 * through the item callback. enqueue flags the record, clears the view's dirty mark and starts a
 * thread when none is running. While paused, the worker waits on the queue's monitor until
 * wakeWaiters or stop notifies it.
 */
package com.fenbemex.adapter;

import app.util.DebugLog;
import app.util.PathUtils;
import app.util.Queues;
import app.util.WorkerThread;

import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.provider.ArchiveResolver;
import com.fenbemex.widgets.ListItemView;

import java.util.AbstractQueue;

/**
 * Loads details of queued list items on a background thread.
 */
public final class DataLoader {

    /**
     * The view may be rebound to another record before the worker reaches this request.
     */
    final class LoadRequest {

        FileInfo item;
        ListItemView target;


        public LoadRequest(final FileInfo item, final ListItemView target) {
            this.item = item;
            this.target = target;
        }
    }

    private final Runnable loaderTask = new Runnable() {

        private final int timeoutMs = 5000;

        @Override
        public final void run() {

            stopped = false;
            try {

                long tick = 0;
                while (queue.size() != 0 && !stopped) {

                    // A paused worker parks here; continue then rechecks the stop flag and queue
                    // size before polling.
                    if (paused) {

                        synchronized (queue) {

                            try {

                                queue.wait();
                            } catch (final InterruptedException e) {

                            }
                        }

                        continue;
                    }

                    if (queue.size() != 0) {

                        final LoadRequest req = Queues.pollQueue(queue);
                        if (req != null) {

                            // Skip requests whose view was reused or marked dirty meanwhile
                            if (!req.target.dirty && (req.item.getUniqueId() == req.target.size)) {

                                boolean ok = false;
                                try {

                                    // The reset uses the view's preview permission, so each load
                                    // starts from a cleared record.
                                    req.item.reset(req.target.item.isPreviewAllowed());
                                    ok = ArchiveResolver.resolveNoCreate(req.item.path).loadInfo(req.item, req.target, listener);
                                    req.item.scanned = true;
                                    // The dirty and id check is repeated because the view may have
                                    // been rebound during the load; only a still-matching view
                                    // gets the callback.
                                    if (ok && !req.target.dirty && (req.item.getUniqueId() == req.target.size)) listener.onItemLoaded(req.item, req.target);
                                } catch (final InterruptedException e) {

                                    // If loadInfo succeeded but a later step failed, the record is
                                    // reset so partial results are not kept.
                                    if (ok) req.item.reset(req.target.item.isPreviewAllowed());
                                } catch (final Throwable e) {

                                    DebugLog.logDebugTag("DATA_LOADER", PathUtils.describeError(e));
                                    if (ok) req.item.reset(req.target.item.isPreviewAllowed());
                                }
                            }

                            // The flag set in enqueue is cleared for every polled request, skipped
                            // or not.
                            req.item.encrypted = false;
                        }

                        tick = 0;

                    } else {

                        // This branch runs only when the queue empties between the loop check and
                        // this check. The first pass records the time, and the loop breaks once
                        // more than 5000 ms pass.
                        final long nowTick = System.currentTimeMillis();
                        if (tick == 0) tick = nowTick;

                        if (nowTick > tick + timeoutMs) break;
                    }
                }
            } catch (final Throwable e) {

                e.printStackTrace();
            }

            // Leaving stopped set lets the next enqueue start a fresh thread.
            stopped = true;
            thread.interrupt();
        }
    };

    GridBase.ItemCallback listener;

    WorkerThread thread;
    final AbstractQueue<LoadRequest> queue = Queues.createQueue();
    boolean stopped = true;
    public boolean paused;


    public final void stop() {

        if (thread != null && !stopped) thread.interrupt();
        stopped = true;
        // Wakes a paused worker so it sees stopped and leaves the loop.
        wakeWaiters();
    }

    final void enqueue(final FileInfo item, final ListItemView target) {

        item.encrypted = true;
        target.dirty = false;

        final LoadRequest req = new LoadRequest(item, target);

        // Caps the backlog: at 71 queued requests the head is dropped before adding, leaving 71.
        if (queue.size() > 70) queue.poll();
        queue.offer(req);

        if (thread == null || stopped) {

            stopped = false;
            thread = new WorkerThread(loaderTask, "data_loader");
            thread.start();
        }

        // While paused no notify is sent, so the worker stays parked.
        if (!paused) wakeWaiters();

    }

    public final void wakeWaiters() {

        synchronized (queue) {

            queue.notifyAll();
        }
    }
}
