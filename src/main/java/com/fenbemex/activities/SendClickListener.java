/*
 * Bound to one LordaLorActivity at construction, so the clicked view argument plays no part in
 * what is sent.
 */
package com.fenbemex.activities;

import android.view.View;

/**
 * Click only calls sendFiles on the activity.
 */
final class SendClickListener implements View.OnClickListener {
  private final LordaLorActivity activity;

  SendClickListener(LordaLorActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onClick(View v) {
    activity.sendFiles();
  }
}
