/*
 * One shared listener that disables whichever view is clicked, so that view takes no further
 * clicks.
 */
package com.fenbemex;

import android.view.View;

final class DisableOnClick implements android.view.View.OnClickListener {
   static final android.view.View.OnClickListener disabler = new DisableOnClick();

   private DisableOnClick() {
   }

   @Override
   public final void onClick( View v ) {
      v.setEnabled( false );
   }
}
