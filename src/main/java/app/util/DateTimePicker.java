/*
 * Builds and shows the dialog for entering a date and time. The edit field is seeded with the
 * current value and typed against a digit mask. The date and time picker buttons write into one
 * shared Calendar and refill the field. A preview label is refreshed by DateTextUpdater shortly
 * after each edit, and DateInputClickListener handles OK. The dialog is shown through showForced
 * with dismissOnOk cleared, so pressing OK does not dismiss it by itself.
 */
package app.util;

import android.view.View;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DateKeyListener;
import android.util.TypedValue;
import android.widget.TextView;

import com.fenbemex.AppImpl;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.resources.SizeUtils;
import com.fenbemex.test.R;
import com.fenbemex.dialog.AlertDialog;
import com.fenbemex.dialog.FormDialog;
import com.fenbemex.widgets.MiEditText;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public final class DateTimePicker {

	public static void showDateTimePicker(final Activity ctx, final int toolbarMenuId, final long date, final SettingKeys.ArgsPredicate listener) {
		final Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(date);

		// Falls back to ResourceHelper.createDateFormat(false) when no date format is set.
		final SimpleDateFormat global = AppImpl.settings.getDateFormat() != null ? AppImpl.settings.getDateFormat() : ResourceHelper.createDateFormat(false);

		String pattern = global.toPattern();
		final String text = ResourceHelper.isPersian ? ResourceHelper.formatDateTimeShort(date) : global.format(date);

		final FormDialog dialog = new AlertDialog(ctx, ResourceHelper.getText(R.string.date), "\n" + text).setOkTextRes(toolbarMenuId).setCancelVisible(true);

		// Maps each of the pattern letters d, m, y, h and s to '#'; for example "dd/MM/yyyy HH:mm"
		// lowercases to "dd/mm/yyyy hh:mm" and becomes "##/##/#### ##:##", 16 characters long.
		final String maskPattern = pattern.toLowerCase().replace('d', '#').replace('m', '#').replace('y', '#').replace('h', '#').replace('s', '#');

		final MiEditText mi = dialog.createAndAddEditText(R.string.date, pattern, true, -1, text, null, null, text.length(),
				text.length(), true, SizeUtils.minDialogWidth - 5 * SizeUtils.size10, null, false, false);

		mi.setTextSize(TypedValue.COMPLEX_UNIT_PX, SizeUtils.dateTextSize);
		// A monospace font and a left-to-right layout keep the digits lined up under the mask,
		// even in a right-to-left locale.
		mi.setTypeface(Typeface.MONOSPACE);
		mi.setKeyListener(new DateKeyListener());
		mi.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);

		dialog.addRow(0);

		final DatePickerDialog.OnDateSetListener lis = new DatePickerListener(calendar, global, mi);
		dialog.addButtonText(R.string.date_picker, ResourceHelper.getText(R.string.date_picker), new DatePickerClickListener(ctx, lis, calendar));

		final TimePickerDialog.OnTimeSetListener tis = new TimePickerListener(calendar, global, mi);
		dialog.addButtonWithLayout(R.string.time_picker, ResourceHelper.getText(R.string.time_picker), new TimePickerOpener(ctx, tis, calendar),
				null, null, 0, 0, 5, SizeUtils.minDialogWidth / 2);

		dialog.rowContainer = null;
		final TextView prev = dialog.addTextWithWidth(R.string.preview, ResourceHelper.formatDateDetailed(date), true, -1);
		prev.setTypeface(Typeface.DEFAULT_BOLD);

		mi.addTextChangedListener(new DateWatcher() {
			int start, count, after;
			private final Runnable actionDate = new DateTextUpdater(this, global, prev, calendar);

			@Override
			public void afterTextChanged(Editable s) {

				// With the 16-character mask above, input of 15 or more characters is stored as
				// text; shorter input clears text when the preview is not empty.
				if (s.length() >= maskPattern.length() - 1) {
					text = String.valueOf(s);
				} else if (!TextUtils.isEmpty(prev.getText())) {
					text = "";
				}

				// refresh the preview shortly after typing stops
				mi.removeCallbacks(actionDate);
				mi.postDelayed(actionDate, 200);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				this.start = start;
				this.count = count;
				this.after = after;
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}
		});

		dialog.okListener = new DateInputClickListener(mi, listener, global, dialog);
		dialog.dismissOnOk = false;
		dialog.showForced();
	}

}
