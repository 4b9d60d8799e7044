/*
 * On a click, shows a yes/no confirmation asking whether to remove all values. Only a "yes" goes
 * on to clear and save, through RemoveAllConfirmListener.
 */
package app.util;

import android.view.View;

import com.fenbemex.dialog.AlertDialog;
import com.fenbemex.dialog.FormDialog;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.test.R;

public final class RemoveAllClickListener implements View.OnClickListener {
   private final FormDialog dialog;
   private final FileInfo fileInfo;

   public RemoveAllClickListener(FormDialog dialog, FileInfo fileInfo) {
      this.dialog = dialog;
      this.fileInfo = fileInfo;
   }

   @Override
   public final void onClick(View v) {
      FormDialog dialog = this.dialog;
      FileInfo fileInfo = this.fileInfo;
      AlertDialog alertDialog = new AlertDialog(
              v.getContext(),
              ResourceHelper.getText(R.string.remove_all),
              ResourceHelper.getText(R.string.are_you_sure));
      // The alert is handed to its own OK listener, so that the listener can dismiss it before
      // doing the work.
      alertDialog.okListener = new RemoveAllConfirmListener(alertDialog, dialog, fileInfo);
      // Cancelling, or pressing "no", leaves the form dialog and its values untouched.
      alertDialog.setCancelable(true);
      alertDialog.setPositiveButton(R.string.yes).setNegativeButton(R.string.no).show();
   }
}
