/*
 * Forwards a finished configuration dialog to NavigationHub.finishOpen with the host's activity,
 * the configured view, the item, the dialog, the host and the grid held here, and null as the last
 * argument; the configured view takes the place where other callers pass a view or null.
 */
package com.fenbemex;

import android.view.View;

import com.fenbemex.dialog.FormDialog;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.widgets.PageGridView;
import com.fenbemex.provider.EncFsExplorer;

final class ItemCallback implements EncFsExplorer.ConfigDialogCallback {
   private final NavigationHub host;
   private final PageGridView gridView;

   ItemCallback( NavigationHub host, PageGridView gridView ) {
      this.host = host;
      this.gridView = gridView;
   }

   @Override
   public final void onConfigured( View config, FileInfo item, FormDialog dialog ) {
      NavigationHub host = this.host;
      PageGridView gridView = this.gridView;
      NavigationHub.finishOpen( host.activity, config, item, dialog, host, gridView, null );
   }
}
