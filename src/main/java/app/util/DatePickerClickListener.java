/*
 * When the bound view is clicked, opens a date picker dialog at the date currently held in the
 * shared calendar; the chosen date goes to the given listener.
 */
package app.util;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.view.View;

import java.util.Calendar;

final class DatePickerClickListener implements View.OnClickListener {
	private final Activity ctx;
	private final Calendar calendar;
	private final DatePickerDialog.OnDateSetListener listener;

	DatePickerClickListener(Activity ctx, DatePickerDialog.OnDateSetListener listener, Calendar calendar) {
		this.ctx = ctx;
		this.listener = listener;
		this.calendar = calendar;
	}

	@Override
	public void onClick(View v) {
		try {
			// Calendar months are zero-based, the same convention the dialog expects.
			final DatePickerDialog dpd = new DatePickerDialog(ctx, listener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DAY_OF_MONTH));
			dpd.show();
		} catch (Throwable e) {
			DebugLog.logErrorFormat("DATE_PICKER", "DATE_PICKER", PathUtils.getErrorMessage(e));
		}
	}
}
