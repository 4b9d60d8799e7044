/*
 * Loads an adjacent portion and then re-enables its button. Forward loads mode 2 at the current
 * timestamp. Backward first moves timestamp back by lastScrollX plus the charBuffer length, never
 * below zero, then loads mode 1.
 */
package com.fenbemex.activities;

import android.widget.ImageView;

import com.fenbemex.widgets.MiEditor;

// Re-enables prev/next portion button after loading; non-forward recomputes offset.
final class ScrollButtonEnabler implements Runnable {

	private final TextEditorActivity activity;
	private final boolean forward;
	private final MiEditor editor;

	ScrollButtonEnabler(TextEditorActivity activity, boolean forward, MiEditor editor) {
		this.activity = activity;
		this.forward = forward;
		this.editor = editor;
	}

	@Override
	public final void run() {
		TextEditorActivity a = this.activity;
		boolean isNext = this.forward;
		MiEditor e = this.editor;
		ImageView btn;
		if (isNext) {
			a.loadPortion(e, 2, true);
			btn = a.portionNextButton;
		} else {
			e.timestamp = Math.max(0, e.timestamp - e.lastScrollX - e.charBuffer.length);
			a.loadPortion(e, 1, true);
			btn = a.portionPrevButton;
		}
		// The button is re-enabled only after loadPortion returns.
		btn.setEnabled(true);
	}
}
