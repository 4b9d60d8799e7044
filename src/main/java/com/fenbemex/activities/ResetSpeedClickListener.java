/*
 * Click handler that sets the given seek bar's progress to what PlayerActivity.toBrightnessLevel
 * returns for 1.0. It only moves the bar; setSpeed is called from SpeedClickListener.
 */
package com.fenbemex.activities;

import android.view.View;

import com.fenbemex.widgets.MiSeekBar;

final class ResetSpeedClickListener implements View.OnClickListener {

	ResetSpeedClickListener(PlayerActivity activity, MiSeekBar seekBar) {
		this.activity = activity;
		this.seekBar = seekBar;
	}

	@Override
	public final void onClick(View arg0) {
		seekBar.setProgress(PlayerActivity.toBrightnessLevel(1.0f));
	}

	private final PlayerActivity activity;
	private final MiSeekBar seekBar;

}
