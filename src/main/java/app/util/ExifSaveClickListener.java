/*
 * Saves the values edited in an EXIF dialog through ExifWriter, and closes the dialog only when
 * the write succeeds.
 */
package app.util;

import android.view.View;

import com.fenbemex.dialog.FormDialog;
import com.fenbemex.fileinfo.FileInfo;

public final class ExifSaveClickListener implements View.OnClickListener {
   private final FormDialog dialog;
   private final FileInfo fileInfo;

   public ExifSaveClickListener(FormDialog dialog, FileInfo fileInfo) {
      this.dialog = dialog;
      this.fileInfo = fileInfo;
   }

   @Override
   public final void onClick(View v) {
      FormDialog dialog = this.dialog;
      // On failure the dialog stays open with its values, so the user can retry; ExifWriter has
      // already logged the error.
      if (ExifWriter.writeExif(this.fileInfo, dialog.getEditTexts())) {
         dialog.dismiss();
      }
   }
}
