/*
 * Handles the save-as form: it reads the file name, charset and line-break choice, and joins the
 * name to the browse dialog's current folder. The write then starts on a WorkerThread through
 * CodeEditorActivity$8. The activity's saving flag stops a second click from starting another
 * save.
 */
package com.fenbemex.activities;

import android.view.View;
import android.widget.EditText;

import app.util.AppUtils;
import app.util.WorkerThread;

import com.fenbemex.dialog.BrowseDialog;
import com.fenbemex.dialog.FormDialog;
import com.fenbemex.dialog.ListItem;
import com.fenbemex.test.R;
import com.fenbemex.widgets.MiCombo;

import editor.EventListener;
import editor.SpannedText;

import app.charset.CharsetInfo;

import java.nio.charset.Charset;

final class SaveClickListener implements View.OnClickListener {
    private final BrowseDialog browseDialog;
    private final EventListener doc;
    private final CodeEditorActivity activity;
    private final boolean flag;

    SaveClickListener(CodeEditorActivity activity, EventListener eventListener, BrowseDialog browseDialog, boolean flag) {
        this.activity = activity;
        this.doc = eventListener;
        this.browseDialog = browseDialog;
        this.flag = flag;
    }

    @Override
    public final void onClick(View view) {
        CodeEditorActivity codeEditorActivity = this.activity;
        EventListener eventListener = this.doc;
        BrowseDialog browseDialog = this.browseDialog;
        boolean flag = this.flag;
        EditText editText = (EditText) FormDialog.findViewFromGrandparent(view, R.string.enter_name);
        // Proceeds only when requireNonEmpty returns false for the name field.
        if (!FormDialog.requireNonEmpty(codeEditorActivity, editText, R.string.enter_name)) {
            Charset charset;
            MiCombo miCombo = (MiCombo) FormDialog.findViewFromGrandparent(view, R.string.charset);
            Charset selected = ((CharsetInfo) ((ListItem) miCombo.getSelectedItem()).getData(0)).getCharset();
            // A charset entry whose getCharset is null falls back to the editor's current charset.
            if (selected == null) {
                charset = eventListener.charset;
            } else {
                charset = selected;
            }
            // The line-break choice is passed on as its index in the combo.
            int selectedIndex = ((MiCombo) FormDialog.findViewFromGrandparent(view, R.string.line_break)).getSelectedIndex();
            String fileName = "" + editText.getText();
            // The name is used as typed and joined to the folder the browse dialog currently
            // shows.
            String targetPath = AppUtils.joinPath(browseDialog.currentPath, fileName);
            // The text is read here on the click thread and handed to the worker as it stands.
            SpannedText highlightEditable = eventListener.getText();
            // Ignore further clicks while a save is already running.
            if (codeEditorActivity.saving) {
                return;
            }
            codeEditorActivity.saving = true;
            // saving is set before the thread starts. This listener sets it but never clears it.
            new WorkerThread(new CodeEditorActivity$8(codeEditorActivity, eventListener, highlightEditable, charset, selectedIndex, targetPath, flag, browseDialog)).start();
        }
    }
}
