package com.fenbemex.activities;

import android.widget.SeekBar;
import android.widget.TextView;

import com.fenbemex.dialog.FormDialog;
import com.fenbemex.test.R;

/**
 * Shows the font size picked on the seek bar in the dialog's size row.
 */
final class FontSizeSeekListener implements SeekBar.OnSeekBarChangeListener {
	private final TextEditorActivity activity;

	FontSizeSeekListener(TextEditorActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		TextView row = (TextView) FormDialog.findView(seekBar, R.string.font_size);
		if (row != null) {
			row.setText(String.valueOf(progress));
		}
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {
	}
}
