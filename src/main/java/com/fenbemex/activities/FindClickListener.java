/*
 * Reads the find form's text and its match-case, regex and whole-word boxes, builds the query, and
 * starts a search without replacing in the captured editor.
 */
package com.fenbemex.activities;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.fenbemex.dialog.FormDialog;
import com.fenbemex.test.R;

import editor.EventListener;

final class FindClickListener implements View.OnClickListener {
    private final EventListener doc;
    private final CodeEditorActivity activity;

    FindClickListener(CodeEditorActivity activity, EventListener eventListener) {
        this.activity = activity;
        this.doc = eventListener;
    }

    @Override
    public final void onClick(View view) {
        boolean regex = true;
        CodeEditorActivity codeEditorActivity = this.activity;
        EventListener eventListener = this.doc;
        EditText editText = (EditText) FormDialog.findViewFromGrandparent(view, R.string.enter_text);
        // The search runs only when requireNonEmpty returns false for the text field.
        if (!FormDialog.requireNonEmpty(codeEditorActivity, editText, R.string.enter_text)) {
            String query = "" + editText.getText();
            boolean matchCase = ((CheckBox) FormDialog.findViewFromGrandparent(view, R.string.match_case)).isChecked();
            boolean regexChecked = ((CheckBox) FormDialog.findViewFromGrandparent(view, R.string.regex)).isChecked();
            // Whole-word search is done with a regex on word boundaries.
            if (((CheckBox) FormDialog.findViewFromGrandparent(view, R.string.words)).isChecked()) {
                // For "foo" this gives \bfoo\b and regex stays true, so the regex box is ignored.
                // The typed text goes into the pattern unchanged.
                query = "\\b" + query + "\\b";
            } else {
                regex = regexChecked;
            }
            // The button is disabled before the search starts, so clicking it again does nothing
            // while it stays disabled. The same view is passed to search as its last argument.
            view.setEnabled(false);
            // false and null fill the replace-all and replacement slots that ReplaceClickListener
            // fills from its form.
            codeEditorActivity.search(eventListener, query, matchCase, regex, false, null, view);
        }
    }
}
