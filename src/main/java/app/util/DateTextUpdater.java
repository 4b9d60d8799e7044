/*
 * Refreshes a label from the current text of a DateWatcher. The text is parsed with the given
 * format, the result is shown in the detailed date style, and the shared Calendar is moved to that
 * instant.
 */
package app.util;

import android.widget.TextView;

import com.fenbemex.resources.ResourceHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;

final class DateTextUpdater implements Runnable {
   private final DateWatcher watcher;
   private final SimpleDateFormat format;
   private final TextView view;
   private final Calendar calendar;

   DateTextUpdater(DateWatcher watcher, SimpleDateFormat format, TextView view, Calendar calendar) {
      this.watcher = watcher;
      this.format = format;
      this.view = view;
      this.calendar = calendar;
   }

   @Override
   public final void run() {
      DateWatcher watcher = this.watcher;
      SimpleDateFormat format = this.format;
      TextView view = this.view;
      Calendar calendar = this.calendar;
      try {
         long date = format.parse(watcher.text).getTime();
         view.setText(ResourceHelper.formatDateDetailed(date));
         // The calendar is updated only after a successful parse. On failure the label is cleared,
         // but the calendar keeps its previous value.
         calendar.setTimeInMillis(date);
      } catch (Throwable ignored) {
         view.setText("");
      }
   }
}
