/*
 * Re-enables a disabled editor when a touch on it ends, without consuming the event.
 */
package com.fenbemex.activities;

import android.view.MotionEvent;
import android.view.View;

import com.fenbemex.widgets.MiEditor;

final class EditorTouchListener implements View.OnTouchListener {
private final MiEditor editor;
private final TextEditorActivity activity;

EditorTouchListener(final TextEditorActivity activity,
    final MiEditor editor) {
  super();
  this.activity = activity;
  this.editor = editor;
}

@Override
public final boolean onTouch(View v, final MotionEvent event) {
  final TextEditorActivity act = activity;
  final MiEditor editor = this.editor;

  // Only a finger lift (ACTION_UP) counts, and only while editorEnabled is false; every other
  // event passes through untouched.
  if (event.getAction() != MotionEvent.ACTION_UP || act.editorEnabled) return false;

  act.setEditorEnabled(editor, true);

  // Returning false in both paths leaves the event unconsumed, so the editor's own touch handling
  // still receives it.
  return false;
}
}
