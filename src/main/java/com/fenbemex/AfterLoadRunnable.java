/*
 * Reports the result of a background item load on the UI: a null item means failure, so the view
 * is re-enabled for another try and a failure toast is shown, while a non-null item closes the
 * dialog.
 */
package com.fenbemex;

import android.app.Activity;
import android.view.View;

import com.fenbemex.dialog.FormDialog;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.test.R;

import app.util.AppUtils;

final class AfterLoadRunnable implements Runnable {
   private final FileInfo item;
   private final View view;
   private final Activity activity;
   private final FormDialog dialog;

   AfterLoadRunnable( FileInfo item, View view, Activity activity, FormDialog dialog ) {
      this.item = item;
      this.view = view;
      this.activity = activity;
      this.dialog = dialog;
   }

   @Override
   public final void run() {
      FileInfo item = this.item;
      View view = this.view;
      Activity activity = this.activity;
      FormDialog dialog = this.dialog;
      if ( item == null ) {
         // Both the view and the dialog may be null, and each is touched only when present.
         if ( view != null ) {
            view.setEnabled( true );
         }

         AppUtils.showToast( activity, R.string.failed );
      } else if ( dialog != null ) {
         dialog.dismiss();
      }
   }
}
