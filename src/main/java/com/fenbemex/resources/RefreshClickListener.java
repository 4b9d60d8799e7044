/*
 * On click, copies the dialog's text view contents through MetadataHelper.copyTextViews and
 * ignores the clicked view.
 */
package com.fenbemex.resources;

import android.view.View;

import com.fenbemex.dialog.FormDialog;

final class RefreshClickListener implements View.OnClickListener {
   private final FormDialog dialog;

   RefreshClickListener(FormDialog dialog) {
      this.dialog = dialog;
   }

   @Override
   public final void onClick(View view) {
      MetadataHelper.copyTextViews(this.dialog);
   }
}
