/*
 * Asks what to do when a target file already exists: overwrite, resume, skip, keep both, new name,
 * or abort, with a remember checkbox. A Timer ticks every second from construction and posts a
 * CountdownRunnable to the app handler; that runnable lowers countdownSeconds, updates the title
 * and, at zero, calls onClick with keep both or skip. onClick maps the clicked id to an option
 * number and reports it, with the checkbox state, to listener at most once. The blocked flag lives
 * on the activity as fileExistsShowBlocked.
 */
package com.fenbemex.dialog;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import app.util.ViewTinter;

import com.fenbemex.AppImpl;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.resources.Theme;
import com.fenbemex.test.R;

import java.util.Timer;
import java.util.TimerTask;

public final class FileExistsDialog extends FormDialog implements View.OnClickListener {
   public LinearLayout resumeButton;
   public LinearLayout keepBothButton;
   public LinearLayout overwriteButton;
   public LinearLayout newNameButton;
   /**
    * The caller sets this before a choice is made; onClick clears it after the first report.
    */
   public FileExistsDialog.ChoiceListener listener;
   public int selectedOption;
   private CheckBox rememberCheckBox;
   /**
    * Seconds left before a choice is made automatically; CountdownRunnable lowers it on each tick.
    */
   int countdownSeconds = 30;

   public FileExistsDialog(Context context) {
      super(context, false);
      this.setContentView(R.layout.dialog_file_exists);
      this.setTitleRes(R.string.file_exists);
      // The OK button is hidden; the option rows and cancel make the choice.
      this.setOkVisible(false);
      Drawable divider = Theme.getDrawable(R.drawable.popup_list_divider, true);
      LinearLayout foundLayout = (LinearLayout)this.findViewById(R.id.founded);
      ((ViewTinter) null).tintDrawable(foundLayout.findViewWithTag("line"), divider);
      this.overwriteButton = (LinearLayout)this.findViewById(R.id.overwrite);
      ((ViewTinter) null).tintDrawable(this.overwriteButton, Theme.getHighlightedEmptyDrawable());
      this.overwriteButton.setOnClickListener(this);
      ((ViewTinter) null).tintDrawable(this.overwriteButton.findViewWithTag("line"), divider);
      this.resumeButton = (LinearLayout)this.findViewById(R.id.resume);
      ((ViewTinter) null).tintDrawable(this.resumeButton, Theme.getHighlightedEmptyDrawable());
      this.resumeButton.setOnClickListener(this);
      ((ViewTinter) null).tintDrawable(this.resumeButton.findViewWithTag("line"), divider);
      LinearLayout skipButton = (LinearLayout)this.findViewById(R.id.skip);
      ((ViewTinter) null).tintDrawable(skipButton, Theme.getHighlightedEmptyDrawable());
      skipButton.setOnClickListener(this);
      ((ViewTinter) null).tintDrawable(skipButton.findViewWithTag("line"), divider);
      this.keepBothButton = (LinearLayout)this.findViewById(R.id.keep_both);
      ((ViewTinter) null).tintDrawable(this.keepBothButton, Theme.getHighlightedEmptyDrawable());
      this.keepBothButton.setOnClickListener(this);
      ((ViewTinter) null).tintDrawable(this.keepBothButton.findViewWithTag("line"), divider);
      this.newNameButton = (LinearLayout)this.findViewById(R.id.new_name);
      ((ViewTinter) null).tintDrawable(this.newNameButton, Theme.getHighlightedEmptyDrawable());
      this.newNameButton.setOnClickListener(this);
      ((ViewTinter) null).tintDrawable(this.newNameButton.findViewWithTag("line"), divider);
      this.rememberCheckBox = (CheckBox)this.findViewById(R.id.remember);
      this.rememberCheckBox.setTypeface(Theme.popupFont);
      this.rememberCheckBox.setButtonDrawable(Theme.getCheckBoxBackground());
      this.rememberCheckBox.setText(ResourceHelper.getText(R.string.remember));
      this.setTextResource(R.id.skip_text, R.string.skip);
      this.setTextResource(R.id.skip_desc_text, R.string.skip_desc);
      this.setTextResource(R.id.keep_both_text, R.string.keep_both);
      this.setTextResource(R.id.keep_both_desc_text, R.string.keep_both_desc);
      this.setTextResource(R.id.new_name_text, R.string.new_name);
      this.setTextResource(R.id.new_name_desc_text, R.string.new_name_desc);
      this.setCancelTextRes(R.string.abort);
      // The first run has delay 0, so the first tick is posted at once and the title shows (29s)
      // right away.
      Handler handler = AppImpl.getHandler();
      (new Timer(false)).schedule(new TimerTask() {
         @Override
         public final void run() {
            // Passing this TimerTask lets the runnable cancel the schedule when the count reaches
            // zero.
            handler.post(new CountdownRunnable(FileExistsDialog.this, this));
         }
      }, 0L, 1000L);
   }

   @Override
   public final boolean isShowBlocked() {
      return this.activity.fileExistsShowBlocked;
   }

   @Override
   public final void onClick(View view) {
      int id = view.getId();
      // Mapping: overwrite 2, resume 1, ok and skip 3, keep both 4, new name 5, cancel 0; any
      // other id keeps the default 3, the same as skip.
      int option = 3;
      if(id == R.id.overwrite) {
         option = 2;
      } else if(id == R.id.resume) {
         option = 1;
      } else if(id != R.id.ok && id != R.id.skip) {
         if(id == R.id.keep_both) {
            option = 4;
         } else if(id == R.id.new_name) {
            option = 5;
         } else if(id == R.id.cancel) {
            option = 0;
         }
      }

      // The listener is cleared after its call, so a later click, or the countdown reaching zero
      // after the user already chose, is not reported again.
      if(this.listener != null) {
         this.listener.onChoice(option, this.rememberCheckBox.isChecked());
         this.listener = null;
      }

      // super.onClick runs for every click, including the countdown's synthetic one.
      super.onClick(view);
   }

   @Override
   public final void onVisibilityChanged(boolean blocked) {
      this.activity.fileExistsShowBlocked = blocked;
   }

   public interface ChoiceListener {
      void onChoice(int option, boolean remember);
   }
}
