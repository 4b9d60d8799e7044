/*
 * Creates a SQLite database in the grid's current folder, named by the dialog's name field,
 * through SQLiteEditorActivity.createDatabase.
 */
package com.fenbemex;

import android.view.View;
import android.widget.EditText;

import com.fenbemex.activities.SQLiteEditorActivity;
import com.fenbemex.dialog.AlertDialog;
import com.fenbemex.dialog.FormDialog;
import com.fenbemex.test.R;
import com.fenbemex.widgets.PageGridView;

final class SqlEditorOpenClick implements android.view.View.OnClickListener {
   private final NavigationHub host;
   private final AlertDialog dialog;
   private final PageGridView gridView;

   SqlEditorOpenClick( NavigationHub host, AlertDialog dialog, PageGridView gridView ) {
      this.host = host;
      this.dialog = dialog;
      this.gridView = gridView;
   }

   @Override
   public final void onClick( View v ) {
      NavigationHub host = this.host;
      AlertDialog dialog = this.dialog;
      PageGridView gridView = this.gridView;
      EditText input = (EditText)FormDialog.findViewFromGrandparent( v, R.string.enter_name );
      if ( !FormDialog.requireNonEmpty( host.activity, input, R.string.enter_name ) ) {
         // The dialog closes only after the name passes the non-empty check and before the
         // database is created; an empty name leaves the dialog open.
         dialog.dismiss();
         // Concatenating with "" turns the field's Editable into a String.
         String name = "" + input.getText();
         SQLiteEditorActivity.createDatabase( host.activity, gridView.getIAdapter().currentPath, name );
      }
   }
}
