/*
 * Copies the text of a tapped list entry to the clipboard and confirms the copy with a toast.
 */
package com.fenbemex.activities;

import android.view.View;
import android.widget.AdapterView;

import app.util.AppUtils;
import app.util.IntentUtils;
import com.fenbemex.test.R;

final class CopyTextItemClickListener implements AdapterView.OnItemClickListener {
  private final LordaLorActivity activity;

  CopyTextItemClickListener(LordaLorActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    LordaLorActivity activity = this.activity;
    String text = (String) parent.getAdapter().getItem(position);
    // The "..." entry is skipped, so tapping it changes neither the clipboard nor the toast.
    if (!"...".equals(text)) {
      IntentUtils.copyToClipboard(text);
      // Cancelling first replaces any toast still on screen, so repeated taps show a single fresh
      // confirmation.
      AppUtils.cancelToast();
      AppUtils.showToast(activity, R.string.text_copied);
    }
  }
}
