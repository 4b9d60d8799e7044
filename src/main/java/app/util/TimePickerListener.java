/*
 * Writes the hour and minute chosen in a time picker into the shared calendar and reformats the
 * date field from it, using the HijriDate form in Persian mode. Failures are logged, not thrown.
 */
package app.util;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.widgets.MiEditText;

import java.text.SimpleDateFormat;
import java.util.Calendar;

final class TimePickerListener implements TimePickerDialog.OnTimeSetListener {
	private final Calendar calendar;
	private final SimpleDateFormat global;
	private final MiEditText dateText;

	TimePickerListener(Calendar calendar, SimpleDateFormat global, MiEditText dateText) {
		this.calendar = calendar;
		this.global = global;
		this.dateText = dateText;
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		try {
			// Date fields, seconds and milliseconds keep their earlier values.
			calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
			calendar.set(Calendar.MINUTE, minute);
			dateText.setText(ResourceHelper.isPersian ? new HijriDate(calendar.getTimeInMillis()).format() : global.format(calendar
					.getTimeInMillis()));
		} catch (Throwable e) {
			DebugLog.logErrorFormat("DATE_PICKER", "TIME", PathUtils.getErrorMessage(e));
		}
	}
}
