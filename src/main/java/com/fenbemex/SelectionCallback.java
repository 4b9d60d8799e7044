/*
 * When a file is chosen, it looks up that file's info, removes the item from the grid's adapter if
 * one is found, and passes it to NavigationHub.finishOpen with no view.
 */
package com.fenbemex;

import com.fenbemex.dialog.FormDialog;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.provider.FileOperations;
import com.fenbemex.widgets.PageGridView;

import app.util.FileOpener;

final class SelectionCallback implements FileOpener.Callback {
   private final NavigationHub host;
   private final PageGridView gridView;

   SelectionCallback( NavigationHub host, PageGridView gridView ) {
      this.host = host;
      this.gridView = gridView;
   }

   @Override
   public final void onFileSelected( String path, FormDialog dialog ) {
      NavigationHub host = this.host;
      PageGridView gridView = this.gridView;
      FileInfo item = FileOperations.findInfo( path );
      // A path with no info passes a null item on to finishOpen.
      if ( item != null ) {
         gridView.getIAdapter().removeItem( item );
      }

      NavigationHub.finishOpen( host.activity, null, item, dialog, host, gridView, null );
   }
}
