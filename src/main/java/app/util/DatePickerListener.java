/*
 * Writes the date chosen in a picker dialog into the shared calendar and shows it in the date
 * field. Because the picker buttons read the same calendar object, the next picker opens at this
 * date, while the time fields keep their previous values. Failures are logged, not thrown.
 */
package app.util;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.widgets.MiEditText;

import java.text.SimpleDateFormat;
import java.util.Calendar;

final class DatePickerListener implements DatePickerDialog.OnDateSetListener {
	private final Calendar calendar;
	private final SimpleDateFormat global;
	private final MiEditText dateText;

	DatePickerListener(Calendar calendar, SimpleDateFormat global, MiEditText dateText) {
		this.calendar = calendar;
		this.global = global;
		this.dateText = dateText;
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		try {
			calendar.set(Calendar.YEAR, year);
			calendar.set(Calendar.MONTH, monthOfYear);
			calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			// Persian mode shows the HijriDate form instead of the configured pattern.
			dateText.setText(ResourceHelper.isPersian ? new HijriDate(calendar.getTimeInMillis()).format() : global.format(calendar
					.getTimeInMillis()));
		} catch (Throwable e) {
			DebugLog.logErrorFormat("DATE_PICKER", "DATE", PathUtils.getErrorMessage(e));
		}
	}
}
