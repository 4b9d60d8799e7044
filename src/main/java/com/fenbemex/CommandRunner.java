/*
 * Worker that sends the EditText's text as a command to the archive resolver for the page's path.
 * It builds one message from the returned array, where element 0 is the output and an optional
 * element 1 is an error. Any exception becomes a failed toast.
 */
package com.fenbemex;

import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import app.util.AppUtils;
import app.util.DebugLog;

import com.fenbemex.provider.ArchiveResolver;
import com.fenbemex.test.R;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.widgets.PageGridView;

/**
 * Runs the entered command for the path of the current page, shows its
 * output (or error) as a toast and enables the input again.
 */
final class CommandRunner implements Runnable {
    private final EditText editText;
    private final PageGridView pageGrid;

    CommandRunner(EditText editText, PageGridView pageGrid) {
        this.editText = editText;
        this.pageGrid = pageGrid;
    }

    @Override
    public final void run() {
        EditText editText2 = editText;
        PageGridView pageGrid2 = pageGrid;
        AppUtils.cancelToast();
        try {
            String command = editText2.getText().toString();
            // The page adapter's path picks the resolver and is also passed to getLinks together
            // with the command.
            String[] result = ArchiveResolver.resolveNoCreate(pageGrid2.getIAdapter().path).getLinks(pageGrid2.getIAdapter().path, command);
            String text = result[0];
            String errMsg;
            // A one-element result means there is no error text. An empty array throws and ends in
            // the catch branch.
            if (result.length > 1) {
                errMsg = result[1];
            } else {
                errMsg = "";
            }
            if (!TextUtils.isEmpty(errMsg)) {
                // Example: {"ok", "bad arg"} gives the error label, ": bad arg", a line break,
                // then "ok".
                text = ResourceHelper.getText(R.string.error) + ": " + errMsg + "\n" + text;
            }
            if (TextUtils.isEmpty(text)) {
                // Reached when both output and error are empty, e.g. {""}, so the toast still
                // shows a message.
                text = ResourceHelper.getText(R.string.done);
            }
            DebugLog.logInfoTag("CMD Executor", text);
            AppUtils.postToast(text, Toast.LENGTH_LONG);
            // The input is re-enabled on the page's UI handler, also after an exception.
            pageGrid2.uiHandler.post(new ReEnableTask(editText2));
        } catch (Exception e) {
            DebugLog.logErrorThrowable("HUB", "CMD Executor", e);
            AppUtils.postToast(R.string.failed);
            pageGrid2.uiHandler.post(new ReEnableTask(editText2));
        }
    }
}
