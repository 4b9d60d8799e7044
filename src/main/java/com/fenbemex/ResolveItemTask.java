/*
 * Creates an item in the grid's current folder from a relative path and a mode, then hands the
 * result to NavigationHub.finishOpen with the view, dialog, host and grid.
 */
package com.fenbemex;

import android.view.View;

import app.util.AppUtils;

import com.fenbemex.dialog.FormDialog;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.provider.FileOperations;
import com.fenbemex.widgets.PageGridView;

import java.io.IOException;

final class ResolveItemTask implements Runnable {
   private final NavigationHub host;
   private final PageGridView gridView;
   private final String path;
   private final int mode;
   private final View view;
   private final FormDialog dialog;

   ResolveItemTask( NavigationHub host, PageGridView gridView, String path, int mode, View view, FormDialog dialog ) {
      this.host = host;
      this.gridView = gridView;
      this.path = path;
      this.mode = mode;
      this.view = view;
      this.dialog = dialog;
   }

   @Override
   public final void run() {
      NavigationHub host = this.host;
      PageGridView gridView = this.gridView;
      String path = this.path;
      int mode = this.mode;
      View view = this.view;
      FormDialog dialog = this.dialog;
      FileInfo item;
      try {
         // The path is joined to the folder shown in the grid, so a name such as "notes" is
         // created inside that folder.
         item = FileOperations.createFile( AppUtils.joinPath( gridView.getIAdapter().currentPath, path ), mode );
      } catch ( IOException e ) {
         item = null;
      }
      NavigationHub.finishOpen( host.activity, view, item, dialog, host, gridView, null );
   }
}
