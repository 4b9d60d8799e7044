/*
 * Collects a file name, a charset and a line-break choice from the save form, and starts a
 * background write through TempFileRunnable. The activity's loading flag keeps a second click from
 * starting another write while one is pending.
 */
package com.fenbemex.activities;

import android.view.View;
import android.widget.EditText;

import com.fenbemex.dialog.BrowseDialog;
import com.fenbemex.dialog.FormDialog;
import com.fenbemex.dialog.ListItem;
import com.fenbemex.test.R;
import com.fenbemex.widgets.MiCombo;
import com.fenbemex.widgets.MiEditor;

import app.util.AppUtils;
import app.util.WorkerThread;

import app.charset.CharsetInfo;

import java.nio.charset.Charset;

final class SaveClickListener2 implements View.OnClickListener {
private final MiEditor editor;
private final BrowseDialog encodingInfo;
private final String path;
private final boolean overwrite;
private final TextEditorActivity activity;

SaveClickListener2(final TextEditorActivity activity, final MiEditor editor,
    BrowseDialog encodingInfo, final String path,
    final boolean overwrite) {
  super();
  this.activity = activity;
  this.editor = editor;
  this.encodingInfo = encodingInfo;
  this.path = path;
  this.overwrite = overwrite;
}

@Override
public final void onClick(final View view) {
  EditText text = (EditText) FormDialog.findViewFromGrandparent(view, R.string.enter_name);

  // An empty name ends the click here.
  if (FormDialog.requireNonEmpty(activity, text, R.string.enter_name)) return;

  CharsetInfo i = (CharsetInfo) ((ListItem) ((MiCombo) FormDialog.findViewFromGrandparent(view, R.string.charset)).getSelectedItem()).getData(0);

  Charset selected = i.getCharset();
  // A charset entry whose getCharset() returns null keeps the editor's current charset.
  Charset charset = selected == null ? editor.charset : selected;
  // Only the position chosen in the line-break combo is passed on, not its label.
  int lineFeedIndex = ((MiCombo) FormDialog.findViewFromGrandparent(view, R.string.line_break)).getSelectedIndex();
  String fileName = text.getText().toString();

  // The typed name is joined onto the folder currently shown in the browse dialog, so "a.txt"
  // lands in that folder.
  fileName = AppUtils.joinPath(encodingInfo.currentPath, fileName);

  // loading is set before the thread starts, and if it is already true the click does nothing.
  if (!activity.loading) {
    activity.loading = true;
    new WorkerThread(new TempFileRunnable(activity, editor, path, charset,
        lineFeedIndex, fileName, overwrite, encodingInfo)).start();
  }
}
}
