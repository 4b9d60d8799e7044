/*
 * Turns a typed date-and-time into epoch milliseconds when a dialog's confirm view is clicked, and
 * hands the value to a predicate that decides whether the dialog closes. When the Persian flag is
 * set, the date part is first converted from the local calendar into a Gregorian string. Any parse
 * or conversion failure is swallowed, so the dialog simply stays open.
 */
package app.util;

import android.text.Editable;
import android.text.TextUtils;
import android.view.View;

import com.fenbemex.dialog.FormDialog;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.widgets.MiEditText;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

final class DateInputClickListener implements View.OnClickListener {
   private final MiEditText input;
   private final SettingKeys.ArgsPredicate callback;
   private final SimpleDateFormat format;
   private final FormDialog dialog;

   DateInputClickListener(MiEditText input, SettingKeys.ArgsPredicate callback, SimpleDateFormat format,
                          FormDialog dialog) {
      this.input = input;
      this.callback = callback;
      this.format = format;
      this.dialog = dialog;
   }

   @Override
   public final void onClick(View v) {
      MiEditText input = this.input;
      SettingKeys.ArgsPredicate callback = this.callback;
      SimpleDateFormat format = this.format;
      FormDialog dialog = this.dialog;
      // Any toast still showing is cancelled first, so nothing stale lingers over the dialog while
      // the input is checked.
      AppUtils.cancelToast();
      Editable text = input.getText();
      // Empty input does nothing; the dialog stays open.
      if (!TextUtils.isEmpty(text)) {
         try {
            String dateText = String.valueOf(text).trim();
            if (ResourceHelper.isPersian) {
               // The input is "year/month/day time" in the local calendar; convert the date part before parsing
               List<String> dateTime = AppUtils.splitString(dateText, ' ', 0, 2);
               // The time part is rewritten using an English NumberFormat, so that the format
               // below can parse its digits.
               String time = ResourceHelper.localizeDigitsWithFormat(
                       dateTime.get(1),
                       NumberFormat.getInstance(Locale.ENGLISH));
               List<String> dateParts = AppUtils.splitString(dateTime.get(0), '/', 0, 3);

               HijriDate bd = new HijriDate();

               int year = CommonUtils.parseInt(dateParts.get(0));
               int month = CommonUtils.parseInt(dateParts.get(1));
               int day = CommonUtils.parseInt(dateParts.get(2));
               bd.year = year;
               bd.month = month;
               bd.day = day;

               // The day of year is the cycle days plus the month offset plus the day minus one.
               // Months 1 to 6 count 31 days each; from month 7 on, each month takes one day less.
               // For example, 1402/08/10 gives (8-1)*31 - (8/7)*(8-7) + 10 - 1 = 217 - 1 + 9 =
               // 225, added to the cycle days.
               bd.computeCycle();
               bd.dayOfYear = HijriDate.cycleDays(bd.cycle, 3, bd.cycleYear) + (bd.month - 1) * 31 - (bd.month / 7) * (bd.month - 7) + bd.day - 1;
               // These conversions must run in this order, because each one builds on the fields
               // set by the one before.
               bd.toDayNumber();
               bd.toGregorianYear();
               bd.toGregorianMonthDay();
               dateText = bd.toDateString() + " " + time;
            }

            // The dialog closes only when the predicate accepts the parsed milliseconds; if it
            // rejects them, the dialog stays open for another try.
            if (callback.accept(format.parse(dateText).getTime())) {
               dialog.dismiss();
            }
         } catch (Throwable ignored) {
         }
      }
   }
}
