/*
 * Reads the replace form around the clicked button and starts a search that carries the
 * replacement text and the replace-all choice.
 */
package com.fenbemex.activities;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.fenbemex.dialog.FormDialog;
import com.fenbemex.test.R;
import com.fenbemex.widgets.MiEditor;

final class ReplaceClickListener2 implements View.OnClickListener {
private final MiEditor editor;
private final TextEditorActivity activity;

ReplaceClickListener2(TextEditorActivity activity, MiEditor editor) {
  super();
  this.activity = activity;
  this.editor = editor;
}

@Override
public final void onClick(final View view) {
  final TextEditorActivity act = activity;
  final MiEditor editor = this.editor;

  EditText tv = (EditText) FormDialog.findViewFromGrandparent(view, R.string.enter_text);

  // A true result means the search field was empty, and the click is then ignored. The replacement
  // field gets no such check, so empty text is passed as is.
  if (FormDialog.requireNonEmpty(act, tv, R.string.enter_text)) return;

  String key = tv.getText().toString();
  String with = ((EditText) FormDialog.findViewFromGrandparent(view, R.string.replace)).getText().toString();

  boolean matchCase = ((CheckBox) FormDialog.findViewFromGrandparent(view, R.string.match_case)).isChecked();
  boolean flagRegex = ((CheckBox) FormDialog.findViewFromGrandparent(view, R.string.regex)).isChecked();

  // Whole words turn the key into a regex: "cat" becomes "\bcat\b", and regex mode is forced on.
  if (((CheckBox) FormDialog.findViewFromGrandparent(view, R.string.words)).isChecked()) {
    flagRegex = true;

    key = "\\b" + key + "\\b";
  }

  // This box fills startSearch's replace-all argument, which the find form always passes as false.
  boolean replaceAll = ((CheckBox) FormDialog.findViewFromGrandparent(view, R.string.replace_all)).isChecked();

  // The button is disabled before the search starts and is handed to startSearch as its last
  // argument.
  view.setEnabled(false);

  act.startSearch(editor, key, matchCase, flagRegex, replaceAll, with, view);
}
}
