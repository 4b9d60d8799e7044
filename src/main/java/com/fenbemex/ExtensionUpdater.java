/*
 * Keeps the name field of a create dialog in step with the chosen file type: on each radio change
 * it rebuilds the name as the base name plus the lower-case extension for the new type code.
 */
package com.fenbemex;

import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import app.util.SettingKeys;
import app.util.AppUtils;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.test.R;
import com.fenbemex.widgets.MiEditText;

final class ExtensionUpdater implements RadioGroup.OnCheckedChangeListener {
   static final RadioGroup.OnCheckedChangeListener extensionListener = new ExtensionUpdater();

   private ExtensionUpdater() {
   }

   @Override
   public final void onCheckedChanged( RadioGroup group, int radioId ) {
      // The name field is looked up through the radio group's parent, so both views must share
      // that parent.
      MiEditText nameInput = (MiEditText)( (ViewGroup)group.getParent() ).findViewById( R.string.enter_name );
      int ext;
      switch ( radioId ) {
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

      // An empty field falls back to the default new-file name; otherwise the old extension is
      // stripped and the rest is trimmed.
      Object nameText = nameInput.getText();
      if ( TextUtils.isEmpty( (CharSequence)nameText ) ) {
         nameText = ResourceHelper.getText( R.string.new_file_name );
      } else {
         nameText = AppUtils.stripExtension( nameText.toString() ).trim();
      }

      nameInput.setText( String.valueOf( nameText + "." + SettingKeys.extensionForType( ext ).toLowerCase() ) );
      // Only the base name is selected, so typing replaces it and keeps the appended extension.
      nameInput.setSelection( 0, ( (CharSequence)nameText ).length() );
   }
}
