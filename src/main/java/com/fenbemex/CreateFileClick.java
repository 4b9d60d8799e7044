/*
 * Checks the name field of a create dialog and, if it passes, disables the button and runs
 * DialogSubmitTask on a worker thread with the folder, name field, permission value, dialog, grid
 * and callback.
 */
package com.fenbemex;

import android.widget.EditText;

import app.util.SettingKeys;
import app.util.WorkerThread;
import com.fenbemex.dialog.FormDialog;
import com.fenbemex.test.R;
import com.fenbemex.widgets.PageGridView;

final class CreateFileClick implements android.view.View.OnClickListener {
   private final NavigationHub host;
   private final boolean overwrite;
   private final String path;
   private final FormDialog dialog;
   private final PageGridView gridView;
   private final SettingKeys.ArgsPredicate callback;

   CreateFileClick( NavigationHub host, boolean overwrite, String path, FormDialog dialog, PageGridView gridView, SettingKeys.ArgsPredicate callback ) {
      this.host = host;
      this.overwrite = overwrite;
      this.path = path;
      this.dialog = dialog;
      this.gridView = gridView;
      this.callback = callback;
   }

   @Override
   public final void onClick( android.view.View v ) {
      NavigationHub host = this.host;
      boolean overwrite = this.overwrite;
      String path = this.path;
      FormDialog dialog = this.dialog;
      PageGridView gridView = this.gridView;
      SettingKeys.ArgsPredicate callback = this.callback;
      EditText input = (EditText)FormDialog.findViewFromGrandparent( v, R.string.enter_name );
      if ( !FormDialog.requireNonEmpty( host.activity, input, R.string.enter_name ) ) {
         // 755 is used whenever overwrite is false; only with overwrite set is it replaced by the
         // number in the permissions field, so the text "644" gives perm 644.
         int perm = 755;
         if ( overwrite ) {
            // parseInt throws on text that is not a number. In that case nothing is started.
            try {
               perm = Integer.parseInt( ( (EditText)FormDialog.findViewFromGrandparent( v, R.string.permissions ) ).getText().toString() );
            } catch ( NumberFormatException e ) {
               return;
            }
         }

         // The button is disabled before the thread starts so that a second click cannot launch a
         // duplicate task; the early return above leaves it enabled.
         v.setEnabled( false );
         (new WorkerThread( new DialogSubmitTask( host, path, input, perm, v, dialog, gridView, callback ) )).start();
      }
   }
}
