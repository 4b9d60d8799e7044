/*
 * Runs a shell command through RootHelper, requesting root, and shows what it printed. The command
 * is built from target first, and the run collects standard output and error into two builders.
 * The result goes to an OutputDialogRunnable on the current activity's UI thread or, with no
 * activity, to the debug log. A failure to build or run the command is shown as a toast and ends
 * the run.
 */
package com.fenbemex;

import android.text.TextUtils;

import app.util.AppUtils;
import app.util.DebugLog;
import app.util.PathUtils;
import app.util.StreamUtils;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.resources.RootHelper;
import app.charset.Charsets;

final class ShellExecRunnable implements Runnable {
    private final boolean shellCommand;
    private final Object target;

    ShellExecRunnable(Object target) {
        // The constructor sets shellCommand to true, so target is run as a script file through sh.
        this.shellCommand = true;
        this.target = target;
    }

    @Override
    public final void run() {
        boolean shellCommand = this.shellCommand;
        Object target = this.target;
        String command;
        // Each single quote in the path closes the quoting, adds an escaped quote and reopens it.
        // For example, a'b becomes sh 'a'\''b'.
        if (shellCommand) {
            // Single-quoted so the shell does not expand anything in the path
            command = "sh '" + String.valueOf(target).replace("'", "'\\''") + "'";
        } else if (target instanceof FileInfo) {
            try {
                command = StreamUtils.readTextCharset(((FileInfo) target).openStream(0L), ((FileInfo) target).provider.getDisplayName());
            } catch (Throwable e) {
                DebugLog.logErrorFormat("HUB", "EXECUTE_SHELL", PathUtils.describeError(e));
                AppUtils.postToast(PathUtils.getErrorMessage(e));
                return;
            }
        } else {
            command = String.valueOf(target);
        }

        StringBuilder stdout = new StringBuilder();
        StringBuilder stderr = new StringBuilder();

        try {
            RootHelper.getInstance();
            // Output and error text are written into the two builders; any Exception ends the run
            // with a toast and no dialog.
            RootHelper.execute(command, RootHelper.getInstance().requestRoot(), stdout, stderr, Charsets.UTF8, shellCommand);
        } catch (Exception e) {
            AppUtils.postToast(PathUtils.getErrorMessage(e));
            return;
        }

        // Output is reported unless the current activity is finishing; with no activity at all,
        // the log branch below is used.
        if (AppImpl.getCurrentActivity() == null || !AppImpl.getCurrentActivity().isFinishing()) {
            // Each block carries its stream name, so the dialog rows and log lines show where the
            // text came from.
            String outText = "STDOUT:\n" + stdout.toString();
            String errText = "STDERR:\n" + stderr.toString();
            if (AppImpl.getCurrentActivity() != null) {
                AppImpl.getCurrentActivity().runOnUiThread(new OutputDialogRunnable(outText, errText));
            } else {
                DebugLog.logInfoFormat("HUB", "STDOUT", outText);
                if (!TextUtils.isEmpty(errText)) {
                    DebugLog.logInfoFormat("HUB", "STDERR", errText);
                }
            }

        }
    }
}
