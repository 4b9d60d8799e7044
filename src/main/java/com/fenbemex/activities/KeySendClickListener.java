/*
 * Sends the typed key with a KeySender. An empty key only logs the prompt and a failure line. A
 * non-empty key disables the receive button, logs "..." and starts the sender with a
 * LordaLorActivity$2 listener.
 */
package com.fenbemex.activities;

import android.text.TextUtils;
import android.view.View;

import com.obderia.client.key.task.KeySender;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.test.R;

final class KeySendClickListener implements View.OnClickListener {
  private final LordaLorActivity activity;

  KeySendClickListener(LordaLorActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onClick(View v) {
    LordaLorActivity activity = this.activity;
    // The check is made on the raw text, so a key of only spaces counts as non-empty and is sent.
    String key = activity.keyEditText.getText().toString();
    if (TextUtils.isEmpty(key)) {
      activity.appendLog(ResourceHelper.getText(R.string.enter_key));
      activity.appendLog(ResourceHelper.getText(R.string.operation_failed) + ".");
    } else {
      activity.receiveButton.setEnabled(false);
      activity.appendLog("...");
      KeySender runner = new KeySender(activity, key);
      runner.setListener(new LordaLorActivity$2(activity));
      runner.start();
      return;
    }
  }
}
