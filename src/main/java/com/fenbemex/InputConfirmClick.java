/*
 * Confirms a key entered in a dialog: once the key field is non-empty, its text goes to the
 * service's removeItem, the host reopens with encryption using the stored overwrite flag, and the
 * dialog closes.
 */
package com.fenbemex;

import android.view.View;
import android.widget.EditText;

import com.fenbemex.dialog.FormDialog;
import com.fenbemex.provider.CloudService;
import com.fenbemex.test.R;

final class InputConfirmClick implements android.view.View.OnClickListener {
   private final NavigationHub host;
   private final CloudService task;
   private final boolean overwrite;
   private final FormDialog dialog;

   InputConfirmClick( NavigationHub host, CloudService task, boolean overwrite, FormDialog dialog ) {
      this.host = host;
      this.task = task;
      this.overwrite = overwrite;
      this.dialog = dialog;
   }

   @Override
   public final void onClick( View v ) {
      NavigationHub host = this.host;
      CloudService task = this.task;
      boolean overwrite = this.overwrite;
      FormDialog dialog = this.dialog;
      EditText input = (EditText)FormDialog.findViewFromGrandparent( v, R.string.enter_key );
      if ( !FormDialog.requireNonEmpty( host.activity, input, R.string.enter_key ) ) {
         // Concatenating with "" turns the field's Editable into a plain String; the dialog is
         // dismissed last, after the service call and the reopen.
         task.removeItem( "" + input.getText() );
         host.openWithEncryption( overwrite, task );
         dialog.dismiss();
      }
   }
}
