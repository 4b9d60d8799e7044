/*
 * On dialog dismissal, reverts the editor to the stored timestamp and position, unless the flag
 * was set or the save button is still enabled.
 */
package com.fenbemex.activities;

import android.content.DialogInterface;

import com.fenbemex.widgets.MiEditor;

final class RestoreDismissListener implements DialogInterface.OnDismissListener {
  private final MiEditor editor;
  private final int position;
  private final TextEditorActivity activity;
  /**
   * Holds the constructor's save argument; when it is true, dismissal never reverts anything.
   */
  private final boolean readOnly;
  private final long timestamp;
  
  RestoreDismissListener(TextEditorActivity activity, boolean save, MiEditor editor,
      long timestamp, final int position) {
    super();
    this.activity = activity;
    this.readOnly = save;
    this.editor = editor;
    this.timestamp = timestamp;
    this.position = position;
  }
  
  @Override
  public final void onDismiss(DialogInterface dialog) {
    // Both conditions are needed: the flag false and the save button disabled.
    if (!readOnly && !activity.saveButton.isEnabled()) {
      activity.revertChanges(editor, timestamp, position);
    }
  }
}
