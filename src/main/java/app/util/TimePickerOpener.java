/*
 * Opens a 24-hour time picker that starts at the hour and minute of a shared Calendar. The chosen
 * time goes to the supplied listener.
 */
package app.util;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.view.View;

import java.util.Calendar;

final class TimePickerOpener implements View.OnClickListener {
   private final Activity activity;
   private final TimePickerDialog.OnTimeSetListener timeListener;
   private final Calendar calendar;

   TimePickerOpener(Activity activity, TimePickerDialog.OnTimeSetListener timeListener, Calendar calendar) {
      this.activity = activity;
      this.timeListener = timeListener;
      this.calendar = calendar;
   }

   @Override
   public final void onClick(View v) {
      Activity activity = this.activity;
      TimePickerDialog.OnTimeSetListener timeListener = this.timeListener;
      // The calendar is read each time the picker opens, so the picker shows its latest value,
      // such as one set by DateTextUpdater.
      Calendar calendar = this.calendar;
      try {
         TimePickerDialog picker = new TimePickerDialog(activity, timeListener,
                 calendar.get(Calendar.HOUR_OF_DAY),
                 calendar.get(Calendar.MINUTE),
                 true);
         picker.show();
      } catch (Throwable err) {
         DebugLog.logErrorFormat("DATE_PICKER", "TIME_PICKER", PathUtils.getErrorMessage(err));
      }
   }
}
