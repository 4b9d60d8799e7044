/*
 * Shared click listener that does nothing, for places that need a listener but want no action.
 */
package com.fenbemex.resources;

import android.view.View;

final class NoOpListener implements View.OnClickListener {
  static final View.OnClickListener NO_OP = new NoOpListener();

  private NoOpListener() {
  }

  @Override
  public final void onClick(View v) {
  }
}
