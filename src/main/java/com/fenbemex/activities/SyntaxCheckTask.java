/*
 * Applies a syntax chosen from a ListItem to one editor page. The choice is stored as the page's
 * highlightAs property and the text's highlighter is attached again. The cursor is then shown
 * again through the view's handler, and finishSyntaxCheck is called. Errors are logged and
 * reported with a failure toast.
 */
package com.fenbemex.activities;

import android.text.TextUtils;

import app.util.DebugLog;
import app.util.AppUtils;
import app.util.PathUtils;
import app.util.WorkerThread;

import com.fenbemex.dialog.ListItem;
import com.fenbemex.test.R;

import editor.CodeEditView;
import editor.EventListener;

final class SyntaxCheckTask implements Runnable {
    private final CodeEditorActivity$4 editor;
    private final ListItem item;
    private final EventListener view;

    SyntaxCheckTask(CodeEditorActivity$4 editor, ListItem item, EventListener view) {
        this.editor = editor;
        this.item = item;
        this.view = view;
    }

    @Override
    public final void run() {
        final CodeEditorActivity$4 self = editor;
        final ListItem item = this.item;
        final EventListener last = view;
        // This is the same object as last, held in its own final variable for the posted lambda.
        final CodeEditView codeView = last;
        final Thread thread = Thread.currentThread();
        try {
            String selectedSyntax = (String) item.getData(0);
            String def = last.decoder.extension;

            // The cast requires run to execute on a WorkerThread, which is handed to the
            // highlighter. On any other thread the cast throws and the catch shows the failure
            // toast.
            final WorkerThread logger = (WorkerThread) thread;
            last.props.highlightAs = selectedSyntax;
            if (last.getText() != null) {
                // An empty choice falls back to the decoder's extension. For example, a selected
                // syntax of "" with extension "java" highlights as "java".
                last.getText().attachHighlighter(last.getText(),
                        !TextUtils.isEmpty(last.props.highlightAs) ? last.props.highlightAs : def,
                        0L, logger);
                last.getHandler().post(() -> codeView.showCursor());
            }
            CodeEditorActivity.finishSyntaxCheck(self.activity, last);
        } catch (Throwable th) {
            DebugLog.logErrorFormat("CodeEditorActivity", "SYNTAX", PathUtils.describeError(th));
            AppUtils.showToast(self.activity, Integer.valueOf(R.string.failed));
        } finally {
            // Placed in finally so the progress ends after a success and after a failure.
            last.progress.finish();
        }
    }
}
