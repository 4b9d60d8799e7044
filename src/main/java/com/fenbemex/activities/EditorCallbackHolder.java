/*
 * Pairs the activity with one editor as a MiEditor.ZoomListener; only the constructor appears
 * here, and it just stores both references.
 */
package com.fenbemex.activities;

import com.fenbemex.widgets.MiEditor;

final class EditorCallbackHolder implements MiEditor.ZoomListener {
private final MiEditor editor;
private final TextEditorActivity activity;

EditorCallbackHolder(final TextEditorActivity activity,
    final MiEditor editor) {
  super();
  this.activity = activity;
  this.editor = editor;
}
}
