/*
 * Collects transfer requests as queued tasks instead of running them, then hands the whole batch
 * to a subclass's runTransfers. download queues a ranged task that carries total size and
 * modification time, while fetch queues a plain one. execute clears the queue afterwards even when
 * runTransfers throws, so each batch runs once.
 */
package com.obderia.proxy;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public abstract class BatchTransfer extends BaseTransfer {
    protected final List<Task> tasks = new ArrayList();

    protected abstract void runTransfers(int i) throws IOException;

    public BatchTransfer(Context context) {
        super(context);
    }

    @Override
    public final void download(Uri uri, long offset, long totalSize, long lastModified, URL url) {
        this.tasks.add(new Task(url, uri, offset, totalSize, lastModified));
    }

    @Override
    public final void fetch(URL url, Uri uri, long offset) {
        this.tasks.add(new Task(url, uri, offset));
    }

    public final void execute(int numWorker) throws IOException {
        try {
            runTransfers(numWorker);
        } finally {
            // Locks the list because request threads in LocalServer search it under the same lock.
            synchronized (this.tasks) {
                this.tasks.clear();
            }
        }
    }

    protected final class Task {
        /**
         * True for tasks queued by download; tasks from fetch leave totalSize and lastModified at
         * zero.
         */
        boolean ranged;
        URL url;
        Uri uri;
        long offset;
        long totalSize;
        long lastModified;

        public Task(URL url, Uri uri, long offset) {
            ranged = false;
            this.url = url;
            this.uri = uri;
            this.offset = offset;
        }

        public Task(URL url, Uri uri, long offset, long totalSize, long lastModified) {
            ranged = true;
            this.url = url;
            this.uri = uri;
            this.offset = offset;
            this.totalSize = totalSize;
            this.lastModified = lastModified;
        }
    }
}
