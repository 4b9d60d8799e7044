/*
 * Validates the encrypt or decrypt dialog and turns its fields into an option Properties set. The
 * key must be non-empty and at least 6 characters, and mode 7 also needs a matching re-entered
 * key. Mode 7 marks the job as encryption and mode 8 adds the extract mode from the radio group.
 * Once the dialog is closed, a DelayedEncryptedProcessRunnable is posted 300 ms later to start the
 * job, with every option value stored as a string.
 */
package com.fenbemex;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;

import app.util.SettingKeys;
import app.util.AppUtils;
import com.fenbemex.dialog.FormDialog;
import com.fenbemex.provider.CloudService;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.resources.TaskTypes;

import com.fenbemex.test.R;

import app.charset.Charsets;
import crypto.CryptoHelper;

import java.util.Properties;

final class EncryptOptionsClickListener implements View.OnClickListener {
    private final BrowseController controller;
    private final TaskTypes.OperationTask task;
    private final RadioGroup optionGroup;
    private final FormDialog dialog;
    private final String path;
    private final CloudService destination;

    EncryptOptionsClickListener(BrowseController controller, TaskTypes.OperationTask task, RadioGroup optionGroup, FormDialog dialog, String path, CloudService destination) {
        this.controller = controller;
        this.task = task;
        this.optionGroup = optionGroup;
        this.dialog = dialog;
        this.path = path;
        this.destination = destination;
    }

    @Override
    public final void onClick(View view) {
        EditText keyInput = (EditText) FormDialog.findViewFromGrandparent(view, R.string.enter_key);
        // requireNonEmpty returns true when the field fails its check, and the click then ends
        // with the dialog still open.
        if (FormDialog.requireNonEmpty(controller.activity, keyInput, R.string.enter_key)) {
            return;
        }
        String keyValue = keyInput.getText().toString();
        // For example, a 5-character key stops here with a toast quoting 6~32.
        if (keyValue.length() < 6) {
            AppUtils.postToast(ResourceHelper.getString(R.string.chars_count, "6~32"));
            return;
        }
        // Only mode 7 has a re-entry field; other modes skip the match check.
        if (task.mode == 7) {
            EditText confirmInput = (EditText) FormDialog.findViewFromGrandparent(view, R.string.reenter);
            if (FormDialog.requireNonEmpty(controller.activity, confirmInput, R.string.key_not_matched)) {
                return;
            }
            if (!keyInput.getText().toString().equals(confirmInput.getText().toString())) {
                confirmInput.requestFocus();
                confirmInput.requestFocusFromTouch();
                AppUtils.showToast(controller.activity, R.string.key_not_matched);
                return;
            }
        }
        boolean keepFilename = ((CheckBox) FormDialog.findViewFromGrandparent(view, R.string.filename)).isChecked();
        boolean deleteSource = ((CheckBox) FormDialog.findViewFromGrandparent(view, R.string.delete_source)).isChecked();
        Properties opts = new Properties();
        opts.put("encrypt", String.valueOf(task.mode == 7));
        // The key is stored in encoded form built from its UTF-8 text, not as typed.
        opts.put("key", CryptoHelper.encode(keyValue, Charsets.UTF8));
        opts.put("filename", String.valueOf(keepFilename));
        opts.put("delete_source", String.valueOf(deleteSource));
        opts.put("extension", "aes");
        opts.put("type", "0");
        if (task.mode == 8) {
            // This uses the same mapping as ExtractOptionsClickListener: separate_folder gives 0,
            // and any other checked id, or none, gives 1.
            int extractMode = optionGroup.getCheckedRadioButtonId() != R.string.separate_folder ? 1 : 0;
            opts.put(SettingKeys.extractModeKey, String.valueOf(extractMode));
        }
        dialog.dismiss();
        controller.handler.postDelayed(new DelayedEncryptedProcessRunnable(controller, task, path, destination, opts), 300);
    }
}
