/*
 * Refreshes the grid's current location in the background: it resolves the path to a service,
 * refreshes that service's token and then posts RefreshAfterOpTask to the UI thread.
 */
package com.fenbemex;

import com.fenbemex.provider.ArchiveResolver;
import com.fenbemex.provider.CloudService;
import com.fenbemex.test.R;
import com.fenbemex.widgets.PageGridView;

import app.util.AppUtils;

final class LoadTask implements Runnable {
   private final NavigationHub host;
   private final PageGridView gridView;

   LoadTask( NavigationHub host, PageGridView gridView ) {
      this.host = host;
      this.gridView = gridView;
   }

   @Override
   public final void run() {
      NavigationHub host = this.host;
      PageGridView gridView = this.gridView;

      try {
         CloudService task = ArchiveResolver.resolve( gridView.getIAdapter().currentPath, true );
         gridView.getIAdapter();
         task.refreshToken();
         host.activity.runOnUiThread( new RefreshAfterOpTask( host, gridView, task ) );
      } catch ( Exception e ) {
         AppUtils.postToast( R.string.failed );
      }
   }
}
