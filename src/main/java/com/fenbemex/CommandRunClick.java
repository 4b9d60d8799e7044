/*
 * Starts a command entered in a dialog: the field is found from the clicked button's grandparent,
 * and its contents go to CommandRunner on a worker thread.
 */
package com.fenbemex;

import android.view.View;
import android.widget.EditText;

import app.util.WorkerThread;
import com.fenbemex.dialog.FormDialog;
import com.fenbemex.test.R;
import com.fenbemex.widgets.PageGridView;

final class CommandRunClick implements android.view.View.OnClickListener {
   private final NavigationHub host;
   private final PageGridView gridView;

   CommandRunClick( NavigationHub host, PageGridView gridView ) {
      this.host = host;
      this.gridView = gridView;
   }

   @Override
   public final void onClick( View v ) {
      NavigationHub host = this.host;
      PageGridView gridView = this.gridView;
      EditText input = (EditText)FormDialog.findViewFromGrandparent( v, R.string.enter_command );
      // Work starts only when requireNonEmpty returns false; the field is disabled first so that
      // the same command cannot be submitted again while it runs.
      if ( !FormDialog.requireNonEmpty( host.activity, input, R.string.enter_command ) ) {
         input.setEnabled( false );
         (new WorkerThread( new CommandRunner( input, gridView ) )).start();
      }
   }
}
