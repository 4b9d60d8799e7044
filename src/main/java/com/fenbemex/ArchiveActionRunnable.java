/*
 * Decides how an archive or encrypted operation starts once it has been chosen. Extraction (mode
 * 5) first asks where to extract and, when encrypted, for a key. An encrypted operation with no
 * password asks for one, and anything else starts straight away on the shared task runner. Dialog
 * confirmations go to ExtractOptionsClickListener or PasswordConfirmClickListener, which carry the
 * same task, path and destinations forward and post the actual start later.
 */
package com.fenbemex;

import android.app.Activity;
import android.text.TextUtils;

import com.fenbemex.activities.BrowseActivity;
import com.fenbemex.dialog.AlertDialog;
import com.fenbemex.dialog.FormDialog;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.provider.CloudService;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.resources.TaskTypes;
import com.fenbemex.widgets.NestedRadioGroup;

import com.fenbemex.test.R;

final class ArchiveActionRunnable implements Runnable {
    private final BrowseController controller;
    private final TaskTypes.OperationTask task;
    private final boolean encrypt;
    private final String path;
    private final CloudService destination;
    private final CloudService targetDestination;
    private final FileInfo archiveItem;
    private final Activity activity;
    private final String password;

    ArchiveActionRunnable(BrowseController controller, TaskTypes.OperationTask task, boolean encrypt, String path, CloudService destination, CloudService targetDestination, FileInfo archiveItem, Activity activity, String password) {
        this.controller = controller;
        this.task = task;
        this.encrypt = encrypt;
        this.path = path;
        this.destination = destination;
        this.targetDestination = targetDestination;
        this.archiveItem = archiveItem;
        this.activity = activity;
        this.password = password;
    }

    @Override
    public final void run() {
        if (task.mode == 5) {
            FormDialog dialog = new AlertDialog(controller.activity, ResourceHelper.getText(R.string.extract), ResourceHelper.getText(R.string.to)).setOkTextRes(R.string.ok);
            // The OK listener decides when to close, so a missing or wrong key leaves the dialog
            // open for another try.
            dialog.dismissOnOk = false;
            // The radio choices are given as string resource ids, and ExtractOptionsClickListener
            // compares the checked id with separate_folder to pick extract mode 0, and otherwise
            // 1.
            NestedRadioGroup group = dialog.addRadioGroup("EXTRACT_ARCHIVE", null, true, R.string.separate_folder, R.string.current_folder);
            if (encrypt) {
                // The key field is added only for encrypted archives; without it the listener
                // finds no key view and extracts with no key.
                dialog.addLengthLimitedInput(R.string.enter_key, 129, 200, true);
            }
            dialog.okListener = new ExtractOptionsClickListener(controller, group, task, path, destination, dialog, targetDestination, archiveItem, activity);
            dialog.show();
            return;
        } else if (encrypt && TextUtils.isEmpty(password)) {
            FormDialog keyDialog = new AlertDialog(controller.activity, ResourceHelper.getText(R.string.encrypted), null).setOkTextRes(R.string.ok);
            keyDialog.dismissOnOk = false;
            FormDialog dialog3 = keyDialog.addPasswordInput(R.string.enter_key);
            dialog3.okListener = new PasswordConfirmClickListener(controller, task, path, destination, dialog3);
            dialog3.show();
            return;
        } else {
            // With no encryption, or with a known password, the operation starts at once, using
            // the known password as the key when encrypted.
            AppImpl.taskRunner.runOperation(task.type, path, destination, encrypt ? password : null, null, null, BrowseActivity.getCurrent());
        }
    }
}
