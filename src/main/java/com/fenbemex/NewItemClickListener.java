/*
 * Confirms a shortcut dialog: it validates the entered name, reads whether the type combo selects
 * its first entry, and asks AppUtils to create a shortcut for the file that opens BrowseActivity.
 * The dialog closes only when creation returns non-null; otherwise it stays open with nothing
 * reported.
 */
package com.fenbemex;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import app.util.AndroidVersion;
import app.util.AppUtils;
import com.fenbemex.activities.BrowseActivity;
import com.fenbemex.dialog.FormDialog;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.test.R;
import com.fenbemex.widgets.MiCombo;

final class NewItemClickListener implements View.OnClickListener
{
    private final Activity activity;
    private final FileInfo file;
    private final FormDialog dialog;

    NewItemClickListener(Activity activity, FileInfo file, FormDialog dialog)
    {
        this.activity = activity;
        this.file = file;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v)
    {
        Activity activityLocal = activity;
        FileInfo fi = file;
        FormDialog dialogLocal = dialog;

        EditText input = (EditText) FormDialog.findView(v, R.string.enter_name);
        // An invalid name leaves the dialog open so the user can correct it.
        if (FormDialog.isInvalid(activityLocal, input, R.string.enter_name))
        {
            return;
        }

        // Index 0 of the type combo means an app shortcut; any other index passes false.
        final boolean asAppShortcut = (((MiCombo) FormDialog.findView(v, R.string.type)).getSelectedIndex() == 0);
        if (AppUtils.createShortcut(
                activityLocal,
                BrowseActivity.class,
                asAppShortcut,
                fi, input.getText().toString(), null) != null)
        {
            dialogLocal.dismiss();
            // The done toast is shown only below SDK 26; on 26 and later this code shows no toast.
            if (!AndroidVersion.atLeastSdk26())
            {
                AppUtils.showToast(activityLocal, Integer.valueOf(R.string.done));
            }
        }
    }
}
