/*
 * Opens a date and time picker that starts at the time held in the counter. The picked value goes
 * through the activity's setDateFromPicker and then, by way of the predicate, to setDateText along
 * with this listener's counter and label.
 */
package com.fenbemex.activities;

import android.view.View;
import android.widget.TextView;

import app.util.DateTimePicker;
import app.util.SettingKeys;

import com.fenbemex.test.R;

import java.util.concurrent.atomic.AtomicLong;

final class ScheduleClickListener implements View.OnClickListener {
	private final PreferenceActivity activity;
	private final AtomicLong counter;
	private final TextView label;

	ScheduleClickListener(PreferenceActivity activity, AtomicLong counter, TextView label) {
		this.activity = activity;
		this.counter = counter;
		this.label = label;
	}

	@Override
	public final void onClick(View view) {
		PreferenceActivity activity = this.activity;
		AtomicLong counter = this.counter;
		TextView label = this.label;
		long time = counter.get();
		// The predicate captures the same counter and label, so setDateText receives the objects
		// this listener reads from.
		SettingKeys.ArgsPredicate predicate = args -> PreferenceActivity.setDateText(counter, label, args);
		DateTimePicker.showDateTimePicker(activity, R.string.apply, time, args -> activity.setDateFromPicker(predicate, args));
	}
}
