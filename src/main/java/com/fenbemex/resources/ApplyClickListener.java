/*
 * Forwards a click to the owning TaskTypes, which applies the selection and mode captured at
 * construction, with the final flag false.
 */
package com.fenbemex.resources;

import android.view.View;

import java.util.Set;

final class ApplyClickListener implements View.OnClickListener {
   private final TaskTypes owner;
   private final Set selection;
   private final int mode;

   ApplyClickListener(TaskTypes owner, Set selection, int mode) {
      this.owner = owner;
      this.selection = selection;
      this.mode = mode;
   }

   @Override
   public final void onClick(View view) {
      TaskTypes owner = this.owner;
      Set selection = this.selection;
      int mode = this.mode;
      // The listener keeps the set reference it was given, so later changes to that set reach this
      // call.
      owner.applySelection(selection, mode, false);
   }
}
