/*
 * Applies the font size picked in a dialog. The seek bar is found from the clicked view's
 * grandparent under the enter_key string id, and its progress, taken as sp, is converted to pixels
 * for the editor.
 */
package com.fenbemex.activities;

import android.view.View;

import com.fenbemex.dialog.FormDialog;
import com.fenbemex.resources.SizeUtils;
import com.fenbemex.test.R;
import com.fenbemex.widgets.MiSeekBar;

final class FontSizeClickListener implements View.OnClickListener {
  private final TextEditorActivity activity;

  FontSizeClickListener(TextEditorActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onClick(View v) {
    TextEditorActivity activity = this.activity;
    MiSeekBar seekBar = (MiSeekBar) FormDialog.findViewFromGrandparent(v, R.string.enter_key);
    activity.setFontSize(activity.editor, (float) SizeUtils.spToPx(seekBar.getProgress()));
  }
}
