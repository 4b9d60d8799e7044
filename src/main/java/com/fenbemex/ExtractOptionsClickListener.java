/*
 * Handles OK on the extract-to dialog by reading the chosen extract mode and, when the dialog has
 * a key field, its key. With no key, the extraction is posted 300 ms later and the dialog is
 * closed. With a key, a KeyExecutionTask on a worker thread checks it and either starts the
 * extraction or reports a wrong key, leaving the dialog open on failure.
 */
package com.fenbemex;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import app.util.SettingKeys;
import app.util.WorkerThread;
import com.fenbemex.dialog.FormDialog;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.provider.CloudService;
import com.fenbemex.resources.TaskTypes;

import com.fenbemex.test.R;

import java.util.Properties;

final class ExtractOptionsClickListener implements View.OnClickListener {
    private final BrowseController controller;
    private final RadioGroup optionGroup;
    private final TaskTypes.OperationTask task;
    private final String path;
    private final CloudService destination;
    private final FormDialog dialog;
    private final CloudService targetDestination;
    private final FileInfo archiveItem;
    private final Activity activity;

    ExtractOptionsClickListener(BrowseController controller, RadioGroup optionGroup, TaskTypes.OperationTask task, String path, CloudService destination, FormDialog dialog, CloudService targetDestination, FileInfo archiveItem, Activity activity) {
        this.controller = controller;
        this.optionGroup = optionGroup;
        this.task = task;
        this.path = path;
        this.destination = destination;
        this.dialog = dialog;
        this.targetDestination = targetDestination;
        this.archiveItem = archiveItem;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        EditText editText = (EditText) FormDialog.findViewFromGrandparent(view, R.string.enter_key);
        // The key field is null when the archive is not encrypted; a present but empty field fails
        // requireNonEmpty and ends the click with the dialog still open.
        if (editText == null || !FormDialog.requireNonEmpty(controller.activity, editText, R.string.enter_key)) {
            int extractMode = optionGroup.getCheckedRadioButtonId() == R.string.separate_folder ? 0 : 1;
            Properties opts = new Properties();
            opts.put(SettingKeys.extractModeKey, String.valueOf(extractMode));
            String key = editText != null ? editText.getText().toString() : null;
            // Reached with a null key when there is no key field.
            if (TextUtils.isEmpty(key)) {
                // Posted before the dismiss, but the 300 ms delay means it runs after the dialog
                // has closed.
                controller.handler.postDelayed(new DelayedPropertiesProcessRunnable(controller, task, path, destination, key, opts), 300);
                dialog.dismiss();
                return;
            }
            // The key is verified off the UI thread before extracting
            new WorkerThread(new KeyExecutionTask(controller, targetDestination, key, archiveItem, task, path, destination, opts, dialog, activity)).start();
        }
    }
}
