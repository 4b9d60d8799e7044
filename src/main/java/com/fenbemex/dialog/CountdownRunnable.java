/*
 * Runs one tick of FileExistsDialog's countdown on the handler that the dialog's timer posts to.
 * It lowers the dialog's countdownSeconds and shows the seconds left in the title. At zero it
 * answers the dialog itself and cancels the timer task.
 */
package com.fenbemex.dialog;

import android.view.View;

import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.test.R;

import java.util.TimerTask;

final class CountdownRunnable implements Runnable {
   private final FileExistsDialog dialog;
   private final TimerTask task;

   CountdownRunnable(FileExistsDialog dialog, TimerTask task) {
      this.dialog = dialog;
      this.task = task;
   }

   @Override
   public final void run() {
      TimerTask timerTask = this.task;
      FileExistsDialog current = this.dialog;
      // Starting from 30, the first tick shows "(29s)"; the thirtieth tick reaches 0 and picks the
      // default.
      --current.countdownSeconds;
      if(this.dialog.countdownSeconds > 0) {
         this.dialog.setTitleWithSubtitle(ResourceHelper.getText(R.string.file_exists), "(" + this.dialog.countdownSeconds + "s)");
      } else {
         View view = new View(this.dialog.activity);
         // Keep both is the default when shown; otherwise skip is chosen.
         view.setId(this.dialog.keepBothButton.getVisibility() == View.VISIBLE?R.id.keep_both:R.id.skip);
         // The bare View only carries an id, so onClick treats it like a tap on that row: keep
         // both gives option 4, skip gives 3.
         this.dialog.onClick(view);
         timerTask.cancel();
      }
   }
}
