/*
 * Ends a BrowseDialog load with a message: it hides the progress view, shows path as a toast,
 * clears the list, and shows the empty view unless the dialog is in multi-select mode.
 */
package com.fenbemex.dialog;

import app.util.AppUtils;

final class DeferredAction implements Runnable {
   private final BrowseDialog dialog;
   private final String path;

   DeferredAction(BrowseDialog dialog, String path) {
      this.dialog = dialog;
      this.path = path;
   }

   @Override
   public final void run() {
      BrowseDialog dialog = this.dialog;
      String path = this.path;
      dialog.progressView.hide();
      BrowseDialog.setVisibleIf(dialog.progressView, false);
      AppUtils.showToast(dialog.activity, path);
      dialog.clearItems();
      if(!dialog.multiSelect) {
         BrowseDialog.setVisibleIf(dialog.emptyView, true);
      }
   }
}
