/*
 * Worker-thread job that computes the hashes of one file for a set of rows. Each row's algorithm
 * is the string tag HashDialog stored on it under R.string.enter_key. Results return to the main
 * thread as a HashDisplayTask posted on the dialog's handler, in the same order as the rows.
 */
package com.fenbemex.dialog;

import app.util.DebugLog;
import app.util.HashUtils;
import app.util.PathUtils;

import android.widget.TextView;

import com.fenbemex.AppImpl;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.resources.RootHelper;
import com.fenbemex.test.R;

final class HashComputeTask implements Runnable {

    private final HashDialog hashDialog;
    private final FileInfo item;
    private final TextView[] views;
    private final boolean all;

    HashComputeTask(HashDialog dialog, FileInfo file, TextView[] targets, boolean combined) {
        hashDialog = dialog;
        item = file;
        views = targets;
        all = combined;
    }

    @Override
    public final void run() {
        HashDialog dialog = hashDialog;
        FileInfo file = item;
        TextView[] targets = views;
        boolean combined = all;

        Thread currentThread = Thread.currentThread();
        try {
            String path = file.path;
            // Root path: taken only for a directory outside the known storages whose provider is
            // neither read-only nor virtual; its values come from RootHelper by tag.
            boolean isRoot = file.directory && AppImpl.storage.isOutsideStorages(file.path, false) && !file.provider.isReadOnly() && !file.provider.isVirtual();
            String[] vals = new String[targets.length];
            String[] tags = new String[targets.length];

            for (int i = 0; i < targets.length; ++i) {
                // Checking before each row lets interruptAll stop the job between hashes.
                if (currentThread.isInterrupted()) {
                    throw new InterruptedException();
                }
                String tag = (String) targets[i].getTag(R.string.enter_key);
                tags[i] = tag;
                if (isRoot) {
                    // Tags with no case here, such as CRC-32, leave their slot null, which
                    // HashDisplayTask shows as the unknown text.
                    switch (tag) {
                        case "MD5":
                            vals[i] = RootHelper.getInstance().getMd5(path);
                            break;
                        case "SHA-1":
                            vals[i] = RootHelper.getInstance().getSha1(path);
                            break;
                        case "SHA-256":
                            vals[i] = RootHelper.getInstance().getSha256(path);
                            break;
                        case "SHA-384":
                            vals[i] = RootHelper.getInstance().getSha384(path);
                            break;
                        case "SHA-512":
                            vals[i] = RootHelper.getInstance().getSha512(path);
                            break;
                    }
                } else if (!combined) {
                    // Separate mode: a fresh stream and one digest per row.
                    vals[i] = HashUtils.digestStream(file.openStream(0), file.getProviderType(), tag);
                }
            }

            // Combined mode: the loop only collected tags, and one stream is read once for all of
            // them.
            if (!isRoot && combined) {
                vals = HashUtils.digestStreamMulti(file.openStream(0), file.getProviderType(), tags);
            }

            // A null result is treated like an interruption: nothing is posted and nothing is
            // logged.
            if (vals == null)
                throw new InterruptedException();

            dialog.handler.post(new HashDisplayTask(dialog, vals, currentThread, targets));

        } catch (Throwable e) {
            if (!(e instanceof InterruptedException)) {
                DebugLog.logDebugFormat("HashDialog", currentThread.getName(), PathUtils.describeError(e));
            }
        }
        // Runs after success, failure or interruption alike, so the pager always gets a layout
        // pass.
        dialog.scheduleLayout();
    }
}
