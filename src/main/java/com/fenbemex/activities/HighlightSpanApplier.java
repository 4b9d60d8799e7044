package com.fenbemex.activities;

import android.text.Spannable;
import android.text.style.CharacterStyle;

import com.fenbemex.widgets.MiEditor;

/**
 * Sets one match's styles on the UI thread, clipped to the highlighted range.
 */
final class HighlightSpanApplier implements Runnable {
	private final MiEditor editor;
	private final Spannable text;
	private final int start;
	private final int regionStart;
	private final int end;
	private final int regionEnd;
	private final CharacterStyle[] spans;

	HighlightSpanApplier(MiEditor editor, Spannable text, int start, int regionStart, int end, int regionEnd,
			CharacterStyle[] spans) {
		this.editor = editor;
		this.text = text;
		this.start = start;
		this.regionStart = regionStart;
		this.end = end;
		this.regionEnd = regionEnd;
		this.spans = spans;
	}

	@Override
	public final void run() {
		TextEditorActivity.applySpans(editor, text, start, regionStart, end, regionEnd, spans);
	}
}
