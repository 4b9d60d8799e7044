/*
 * When the chars or lines choice changes, resets the seek bar to gotoPercent and shows the
 * matching target as a count of characters or of lines at that percent.
 */
package com.fenbemex.activities;

import android.widget.RadioGroup;
import android.widget.TextView;

import com.fenbemex.dialog.FormDialog;
import com.fenbemex.test.R;
import com.fenbemex.widgets.MiSeekBar;

final class ZoomCheckedListener implements RadioGroup.OnCheckedChangeListener {
  private final TextEditorActivity activity;

  ZoomCheckedListener(TextEditorActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onCheckedChanged(RadioGroup group, int checkedId) {
    TextEditorActivity activity = this.activity;
    try {
      MiSeekBar seekBar = (MiSeekBar) FormDialog.findViewFromGrandparent(group, R.string.enter_key);
      if (seekBar == null) {
        return;
      }
      seekBar.setProgress(activity.gotoPercent);
      TextView view = (TextView) FormDialog.findViewFromGrandparent(group, 1234);
      if (view != null) {
        // Example: gotoPercent 25 with 1000 lines gives 250, and the result is at least 1, so 0
        // percent still shows 1.
        view.setText(
            "" + (int) Math.max(1, checkedId == R.string.chars ? Math.round(activity.gotoPercent * activity.stats.totalChars / 100f) : Math.round(activity.gotoPercent * activity.stats.lineCount / 100f)));
      }
    } catch (Exception er) {
    }
  }
}
