package com.fenbemex.activities;

import android.widget.SeekBar;

import app.util.DebugLog;
import app.util.WorkerThread;

import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.widgets.MiEditor;

/**
 * The portion seek bar of a paged text: shows the percent while dragging and, on release, reloads
 * the window of text around that point of the file.
 */
final class TextEditorActivity$4 implements SeekBar.OnSeekBarChangeListener {
	final TextEditorActivity owner;

	TextEditorActivity$4(TextEditorActivity activity) {
		this.owner = activity;
	}

	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		owner.loadedPercentView.setText(ResourceHelper.formatNumber(progress) + "%");
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {
		MiEditor editor = owner.editor;
		try {
			// The seek bar is 0..100, so progress maps linearly to a fraction of the document
			// size. 50% of 2,000,000 gives 1,000,000.
			long valueOf = editor.document.extraSize * seekBar.getProgress() / 100L;
			// The target start is set back by the part of the two-buffer window that comes
			// before the seek point, with the result clamped at zero. It is scaled by
			// position/timestamp to convert characters to the seek bar's units.
			final long from = Math.max(0L, valueOf - ((editor.position * (editor.charBuffer.length * 2)) / editor.timestamp));
			// If the target equals the current position, nothing is reloaded.
			if (editor.position == from) {
				return;
			}
			// The builder is cleared and posted before the background seek, so the old text is
			// not shown mixed with the new portion.
			editor.builder = new StringBuilder();
			owner.postContent(editor);
			new WorkerThread(new SeekProgressTask(this, editor, from)).start();
		} catch (Throwable th) {
			DebugLog.logErrorThrowable("TextEditorActivity", "STOP_TRACKING", th);
		}
	}
}
