/*
 * Reads the replace form and starts a search-and-replace in the captured editor. It builds the
 * query the same way as the find form, then adds the replacement text and the replace-all box.
 */
package com.fenbemex.activities;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.fenbemex.dialog.FormDialog;
import com.fenbemex.test.R;

import editor.EventListener;

final class ReplaceClickListener implements View.OnClickListener {
    private final EventListener doc;
    private final CodeEditorActivity activity;

    ReplaceClickListener(CodeEditorActivity activity, EventListener eventListener) {
        this.activity = activity;
        this.doc = eventListener;
    }

    @Override
    public final void onClick(View view) {
        boolean regex = true;
        CodeEditorActivity codeEditorActivity = this.activity;
        EventListener eventListener = this.doc;
        EditText editText = (EditText) FormDialog.findViewFromGrandparent(view, R.string.enter_text);
        // Continues only when requireNonEmpty returns false for the search field. The replacement
        // field is not checked, so it may be empty.
        if (!FormDialog.requireNonEmpty(codeEditorActivity, editText, R.string.enter_text)) {
            String searchText = "" + editText.getText();
            // An empty replacement field yields "", which is still passed as the replacement.
            String replacement = "" + ((EditText) FormDialog.findViewFromGrandparent(view, R.string.replace)).getText();
            boolean isChecked = ((CheckBox) FormDialog.findViewFromGrandparent(view, R.string.match_case)).isChecked();
            boolean regexChecked = ((CheckBox) FormDialog.findViewFromGrandparent(view, R.string.regex)).isChecked();
            // Whole-word search is done with a regex on word boundaries.
            if (((CheckBox) FormDialog.findViewFromGrandparent(view, R.string.words)).isChecked()) {
                // "foo" becomes \bfoo\b and regex stays true whatever the regex box says. The
                // typed text goes into the pattern unchanged.
                searchText = "\\b" + searchText + "\\b";
            } else {
                regex = regexChecked;
            }
            CheckBox checkBox = (CheckBox) FormDialog.findViewFromGrandparent(view, R.string.replace_all);
            // The button is disabled before the search starts and is passed to search as its last
            // argument, so it cannot fire again while disabled.
            view.setEnabled(false);
            // The replace-all box and the replacement text fill the two slots that
            // FindClickListener passes as false and null.
            codeEditorActivity.search(eventListener, searchText, isChecked, regex, checkBox.isChecked(), replacement, view);
        }
    }
}
