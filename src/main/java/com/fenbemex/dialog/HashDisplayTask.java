/*
 * Main-thread step that writes computed hashes into their rows in the worker's index order and
 * gives each row tap-to-copy and long-press-to-compare listeners bound to the shown value.
 */
package com.fenbemex.dialog;

import app.util.DebugLog;
import app.util.PathUtils;

import android.text.TextUtils;
import android.widget.TextView;

import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.test.R;

final class HashDisplayTask implements Runnable {

    private final HashDialog hashDialog;
    private final String[] hashes;
    private final Thread thread;
    private final TextView[] views;

    HashDisplayTask(HashDialog dialog, String[] values, Thread worker, TextView[] targets) {
        hashDialog = dialog;
        hashes = values;
        thread = worker;
        views = targets;
    }

    @Override
    public final void run() {
        HashDialog dialog = hashDialog;
        String[] values = hashes;
        Thread worker = thread;
        TextView[] targets = views;

        try {
            for (int i = 0; i < values.length; ++i) {
                // The worker's interrupt flag is checked per row, so after dismissal no further
                // rows are filled.
                if (worker.isInterrupted()) {
                    throw new InterruptedException();
                }
                TextView currentView = targets[i];
                // An empty or null hash is shown, copied and compared as the unknown text.
                String value = TextUtils.isEmpty(values[i]) ? ResourceHelper.getText(R.string.unknown) : values[i];
                currentView.setText(value);
                currentView.setOnClickListener(new CopyClickListener(dialog, value));
                currentView.setOnLongClickListener(new CompareClickListener(dialog, value));
            }
        } catch (Throwable e) {
            // Other failures are only logged under the worker's thread name.
            if (!(e instanceof InterruptedException)) {
                DebugLog.logDebugFormat("HashDialog", worker.getName(), PathUtils.describeError(e));
            }
        }
    }
}
