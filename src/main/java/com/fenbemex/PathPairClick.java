/*
 * Reads two fields of a dialog, the one with id enter_name into name and the one with id
 * enter_path into path; when both are non-empty it disables the button and loads the item through
 * ItemLoadTask on a worker thread.
 */
package com.fenbemex;

import android.view.View;
import android.widget.EditText;

import app.util.WorkerThread;
import com.fenbemex.dialog.FormDialog;
import com.fenbemex.test.R;
import com.fenbemex.widgets.PageGridView;

final class PathPairClick implements android.view.View.OnClickListener {
   private final NavigationHub host;
   private final PageGridView gridView;
   private final FormDialog dialog;

   PathPairClick( NavigationHub host, PageGridView gridView, FormDialog dialog ) {
      this.host = host;
      this.gridView = gridView;
      this.dialog = dialog;
   }

   @Override
   public final void onClick( View v ) {
      NavigationHub host = this.host;
      PageGridView gridView = this.gridView;
      FormDialog dialog = this.dialog;
      EditText pathInput = (EditText)FormDialog.findViewFromGrandparent( v, R.string.enter_name );
      // Both checks report with the enter_path message, and the second field is looked up only
      // after the first one passes.
      if ( !FormDialog.requireNonEmpty( host.activity, pathInput, R.string.enter_path ) ) {
         EditText nameInput = (EditText)FormDialog.findViewFromGrandparent( v, R.string.enter_path );
         if ( !FormDialog.requireNonEmpty( host.activity, nameInput, R.string.enter_path ) ) {
            // Disabling the button before the thread starts keeps a second click from starting
            // another load.
            v.setEnabled( false );
            String name = pathInput.getText().toString();
            String path = nameInput.getText().toString();
            (new WorkerThread( new ItemLoadTask( host, gridView, path, name, v, dialog ) )).start();
         }
      }
   }
}
