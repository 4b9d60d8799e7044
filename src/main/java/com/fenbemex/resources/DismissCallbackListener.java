/*
 * Calls the stored done callback when a dialog is dismissed, but only if the action given at
 * construction is 2 and a callback was supplied.
 */
package com.fenbemex.resources;

import android.content.DialogInterface;

final class DismissCallbackListener implements DialogInterface.OnDismissListener {
   private final int action;
   private final TaskTypes.DoneCallback listener;

   DismissCallbackListener(int action, TaskTypes.DoneCallback listener) {
      this.action = action;
      this.listener = listener;
   }

   @Override
   public final void onDismiss(DialogInterface dialog) {
      int action = this.action;
      TaskTypes.DoneCallback listener = this.listener;
      if (action == 2 && listener != null) {
         listener.onDone();
      }

   }
}
