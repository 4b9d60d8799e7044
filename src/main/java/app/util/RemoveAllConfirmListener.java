/*
 * Runs after the user confirms "remove all". It closes the alert, blanks and disables every input
 * of the form dialog, and writes the blank values through ExifWriter, which passes each one as
 * null.
 */
package app.util;

import android.view.View;
import android.widget.EditText;

import com.fenbemex.dialog.AlertDialog;
import com.fenbemex.dialog.FormDialog;
import com.fenbemex.fileinfo.FileInfo;

import java.util.List;

final class RemoveAllConfirmListener implements View.OnClickListener {
   private final AlertDialog alert;
   private final FormDialog dialog;
   private final FileInfo fileInfo;

   RemoveAllConfirmListener(AlertDialog alert, FormDialog dialog, FileInfo fileInfo) {
      this.alert = alert;
      this.dialog = dialog;
      this.fileInfo = fileInfo;
   }

   @Override
   public final void onClick(View v) {
      AlertDialog alert = this.alert;
      FormDialog dialog = this.dialog;
      FileInfo fileInfo = this.fileInfo;
      alert.dismiss();
      List<EditText> inputs = dialog.getEditTexts();
      for (EditText input : inputs) {
         input.setText("");
         // The inputs are disabled so that nothing can be typed while the write runs.
         input.setEnabled(false);
      }
      // If the write fails, the form stays open, but its inputs remain cleared and disabled.
      if (ExifWriter.writeExif(fileInfo, inputs)) {
         dialog.dismiss();
      }
   }
}
