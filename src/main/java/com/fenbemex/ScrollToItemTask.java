/*
 * Refreshes the grid through the host when one is given, then looks up the item's position in the
 * adapter and posts GridScrollTask with that position to the grid.
 */
package com.fenbemex;

import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.widgets.PageGridView;

final class ScrollToItemTask implements Runnable {
   private final NavigationHub host;
   private final PageGridView gridView;
   private final FileInfo item;

   ScrollToItemTask( NavigationHub host, PageGridView gridView, FileInfo item ) {
      this.host = host;
      this.gridView = gridView;
      this.item = item;
   }

   @Override
   public final void run() {
      NavigationHub host = this.host;
      PageGridView gridView = this.gridView;
      FileInfo item = this.item;
      // With a null host the refresh is skipped, and only the scroll runs.
      if ( host != null ) {
         host.refreshGrid( gridView, true );
      }

      int pos = gridView.getIAdapter().indexOf( item );
      gridView.post( new GridScrollTask( gridView, pos ) );
   }
}
