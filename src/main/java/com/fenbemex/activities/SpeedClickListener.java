/*
 * Dialog button handler that finds the speed seek bar through the clicked view's grandparent. It
 * converts the bar's progress with PlayerActivity.progressToSpeed and applies the result through
 * setSpeed.
 */
package com.fenbemex.activities;

import android.view.View;

import com.fenbemex.dialog.FormDialog;
import com.fenbemex.test.R;
import com.fenbemex.widgets.MiSeekBar;

final class SpeedClickListener implements View.OnClickListener {

	SpeedClickListener(PlayerActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View arg0) {
		MiSeekBar bar0 = (MiSeekBar) FormDialog.findViewFromGrandparent(arg0, R.string.speed);
		activity.setSpeed(PlayerActivity.progressToSpeed(bar0.getProgress()));
	}

	private final PlayerActivity activity;

}
