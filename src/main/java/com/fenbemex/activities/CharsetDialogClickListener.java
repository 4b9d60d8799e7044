/*
 * Opens a list dialog of charsets for the activity's current editor. The same list and editor are
 * handed to CodeEditorActivity$5, which handles the pick.
 */
package com.fenbemex.activities;

import android.view.View;

import com.fenbemex.dialog.ListDialog;
import com.fenbemex.dialog.ListItem;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.test.R;

import editor.EventListener;

import app.charset.CharsetInfo;

import java.util.List;

final class CharsetDialogClickListener implements View.OnClickListener {
    private final CodeEditorActivity activity;

    CharsetDialogClickListener(CodeEditorActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        CodeEditorActivity codeEditorActivity = this.activity;
        EventListener eventListener = codeEditorActivity.editor;
        // When autoCharset is set, null goes to buildChoiceItems in place of the editor's charset.
        List<ListItem> list = CharsetInfo.buildChoiceItems(eventListener.autoCharset ? null : eventListener.charset);
        // The same list instance goes to both the dialog and CodeEditorActivity$5, with false as
        // the last setList argument.
        new ListDialog(codeEditorActivity, ResourceHelper.getText(R.string.charset), null).setList(list, new CodeEditorActivity$5(codeEditorActivity, list, eventListener), false).show();
    }
}
