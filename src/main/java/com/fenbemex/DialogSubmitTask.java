/*
 * Runnable behind a create-file dialog. It joins the entered name onto the base path and stops if
 * that path already resolves to a file. Otherwise it creates the file with the given flags and
 * passes the outcome, the dialog, the panel and the callback to finishOpen.
 */
package com.fenbemex;

import android.view.View;
import android.widget.EditText;

import app.util.AppUtils;
import app.util.SettingKeys;

import com.fenbemex.dialog.FormDialog;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.provider.FileOperations;
import com.fenbemex.test.R;
import com.fenbemex.widgets.PageGridView;

import java.io.IOException;

/**
 * Builds the file entry from the entered text and hands it to
 * {@link NavigationHub#finishOpen}.
 */
final class DialogSubmitTask implements Runnable {
    private final NavigationHub host;
    private final String name;
    private final EditText nameInput;
    private final int flags;
    private final View anchor;
    private final FormDialog dialog;
    private final PageGridView panel;
    private final SettingKeys.ArgsPredicate callback;

    DialogSubmitTask(NavigationHub host, String name, EditText nameInput,
                     int flags, View anchor, FormDialog dialog,
                     PageGridView panel, SettingKeys.ArgsPredicate callback) {
        this.host = host;
        this.name = name;
        this.nameInput = nameInput;
        this.flags = flags;
        this.anchor = anchor;
        this.dialog = dialog;
        this.panel = panel;
        this.callback = callback;
    }

    @Override
    public final void run() {
        EditText input = nameInput;
        // name is the base part, and the typed text is appended to it through joinPath.
        String path = AppUtils.joinPath(name, input.getText().toString());
        if (FileOperations.findInfo(path) != null) {
            // An existing name is refused: that file keeps its bytes, and the dialog stays for another name.
            host.activity.runOnUiThread(() -> anchor.setEnabled(true));
            AppUtils.showToast(host.activity, R.string.file_exists);
            return;
        }
        FileInfo openedInfo;
        try {
            openedInfo = FileOperations.createFile(path, flags);
        } catch (IOException e) {
            // An IOException is not reported here, so finishOpen receives null instead of a file.
            // Other exceptions are not caught and leave run.
            openedInfo = null;
        }
        // finishOpen is static, so it gets the host both for its activity and as a separate
        // argument.
        NavigationHub.finishOpen(host.activity, anchor, openedInfo, dialog, host, panel, callback);
    }
}
