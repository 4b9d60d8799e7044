/*
 * Confirm handler for the key-entry dialog. Once the key field passes the check, it posts a
 * RenameAndOpenRunnable to the UI thread and dismisses the dialog.
 */
package com.fenbemex;

import android.view.View;
import android.widget.EditText;

import com.fenbemex.dialog.FormDialog;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.test.R;

import java.util.List;

final class RenameClickListener implements View.OnClickListener {
    private final NavigationHub owner;
    private final FileInfo item;
    private final boolean shared;
    private final boolean ignoreErrors;
    private final boolean overwrite;
    private final List pathList;
    private final FormDialog dialog;

    RenameClickListener(NavigationHub owner, FileInfo item, boolean shared, List pathList, FormDialog dialog) {
        // ignoreErrors and overwrite are fixed here to false and true, so callers cannot choose
        // them.
        this.ignoreErrors = false;
        this.overwrite = true;
        this.owner = owner;
        this.item = item;
        this.shared = shared;
        this.pathList = pathList;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        NavigationHub owner = this.owner;
        FileInfo item = this.item;
        boolean shared = this.shared;
        boolean ignoreErrors = this.ignoreErrors;
        boolean overwrite = this.overwrite;
        List pathList = this.pathList;
        FormDialog dialog = this.dialog;
        // The field is located from the clicked view's grandparent by the R.string.enter_key key,
        // so it must belong to the same dialog layout.
        EditText keyField = (EditText) FormDialog.findViewFromGrandparent(view, R.string.enter_key);
        // The action goes ahead only when requireNonEmpty returns false; when it returns true,
        // nothing else happens and the dialog stays open.
        if (!FormDialog.requireNonEmpty(owner.activity, keyField, R.string.enter_key)) {
            // Arguments are passed by position, so shared, ignoreErrors and overwrite fill
            // RenameAndOpenRunnable's force, silent and keepOpen parameters.
            owner.activity.runOnUiThread(new RenameAndOpenRunnable(owner, item, keyField, shared, ignoreErrors, overwrite, pathList));
            dialog.dismiss();
        }

    }
}
