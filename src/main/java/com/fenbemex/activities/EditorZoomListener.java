package com.fenbemex.activities;

import com.fenbemex.widgets.MiEditor;

/**
 * The page's zoom listener; MiEditor.ZoomListener declares no callbacks, so it only ties the
 * page to its activity.
 */
final class EditorZoomListener implements MiEditor.ZoomListener {
	final TextEditorActivity activity;
	final MiEditor editor;

	EditorZoomListener(TextEditorActivity activity, MiEditor editor) {
		this.activity = activity;
		this.editor = editor;
	}
}
