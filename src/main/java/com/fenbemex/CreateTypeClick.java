/*
 * Handles the confirm button of a create-file dialog: it turns the checked radio button into a
 * numeric type code, lets the name's extension override that code for two types, and passes the
 * name and code to host.runDialogTask with the button and dialog.
 */
package com.fenbemex;

import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import app.util.SettingKeys;
import app.util.PathUtils;
import com.fenbemex.dialog.FormDialog;
import com.fenbemex.test.R;
import com.fenbemex.widgets.PageGridView;

final class CreateTypeClick implements android.view.View.OnClickListener {
   private final NavigationHub host;
   private final RadioGroup radioGroup;
   private final PageGridView gridView;
   private final FormDialog dialog;

   CreateTypeClick( NavigationHub host, RadioGroup radioGroup, PageGridView gridView, FormDialog dialog ) {
      this.host = host;
      this.radioGroup = radioGroup;
      this.gridView = gridView;
      this.dialog = dialog;
   }

   @Override
   public final void onClick( View v ) {
      NavigationHub host = this.host;
      RadioGroup radioGroup = this.radioGroup;
      PageGridView gridView = this.gridView;
      FormDialog dialog = this.dialog;
      EditText input = (EditText)FormDialog.findViewFromGrandparent( v, R.string.enter_name );
      if ( !FormDialog.requireNonEmpty( host.activity, input, R.string.enter_name ) ) {
         int ext;
         // The radio ids map to type codes 2, 1, 4 and 6; any other checked id, including -1 when
         // nothing is checked, gives 0.
         switch ( radioGroup.getCheckedRadioButtonId() ) {
            case R.string.file_doc:
               ext = 2;
               break;
            case R.string.file_pdf:
               ext = 1;
               break;
            case R.string.file_sheet:
               ext = 4;
               break;
            case R.string.file_slide:
               ext = 6;
               break;
            default:
               ext = 0;
         }

         v.setEnabled( false );
         String name = input.getText().toString();
         String extx = PathUtils.getExtension( name );
         // The name's extension wins over the radio choice for codes 3 and 5, compared without
         // regard to case, so a name ending in the extension for code 3 yields 3 whatever button
         // is checked.
         if ( SettingKeys.extensionForType( 3 ).equalsIgnoreCase( extx ) ) {
            ext = 3;
         } else if ( SettingKeys.extensionForType( 5 ).equalsIgnoreCase( extx ) ) {
            ext = 5;
         }

         host.runDialogTask( v, gridView, name, ext, dialog );
      }
   }
}
