/*
 * Reads the find form around the clicked button and starts a search with no replacement and
 * replace-all off for the given editor.
 */
package com.fenbemex.activities;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.fenbemex.dialog.FormDialog;
import com.fenbemex.test.R;
import com.fenbemex.widgets.MiEditor;

final class FindClickListener2 implements View.OnClickListener {
private final MiEditor editor;
private final TextEditorActivity activity;

FindClickListener2(TextEditorActivity activity, MiEditor editor) {
  super();
  this.activity = activity;
  this.editor = editor;
}

@Override
public final void onClick(final View view) {
  TextEditorActivity act = activity;
  MiEditor editor = this.editor;

  EditText tv = (EditText) FormDialog.findViewFromGrandparent(view, R.string.enter_text);

  // A true result means the search field was empty, and the click then does nothing more.
  if (FormDialog.requireNonEmpty(activity, tv, R.string.enter_text)) return;

  String key = tv.getText().toString();

  boolean matchCase = ((CheckBox) FormDialog.findViewFromGrandparent(view, R.string.match_case)).isChecked();
  boolean flagRegex = ((CheckBox) FormDialog.findViewFromGrandparent(view, R.string.regex)).isChecked();

  // Whole-word search is expressed as a regex: "foo" becomes "\bfoo\b", and regex mode is forced
  // on even if its box was clear.
  if (((CheckBox) FormDialog.findViewFromGrandparent(view, R.string.words)).isChecked()) {
    flagRegex = true;

    key = "\\b" + key + "\\b";
  }

  // The button is disabled before the search starts and is handed to startSearch as its last
  // argument.
  view.setEnabled(false);

  act.startSearch(editor, key, matchCase, flagRegex, false, null, view);
}
}
