/*
 * Confirms a playlist export dialog. Once the name is valid, it disables the pressed button and
 * runs a PlaylistExportTask on a worker thread. The task receives the playlist text, root folder,
 * name, button, dialog and hub.
 */
package com.fenbemex;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import app.util.WorkerThread;
import com.fenbemex.dialog.FormDialog;
import com.fenbemex.test.R;

final class StartTaskClickListener implements View.OnClickListener
{
    private final Activity activity;
    private final StringBuilder buffer;
    private final String path;
    private final FormDialog dialog;
    private final NavigationHub owner;

    StartTaskClickListener(Activity activity, StringBuilder buffer, String path, FormDialog dialog, NavigationHub owner)
    {
        this.activity = activity;
        this.buffer = buffer;
        this.path = path;
        this.dialog = dialog;
        this.owner = owner;
    }

    @Override
    public final void onClick(View v)
    {
        Activity activityLocal = activity;
        StringBuilder m3uText = buffer;
        String rootFolder = path;
        FormDialog dialogLocal = dialog;
        NavigationHub activityLocal1 = owner;

        EditText input = (EditText) FormDialog.findView(v, R.string.enter_name);
        if (FormDialog.isInvalid(activityLocal, input, R.string.enter_name))
        {
            return;
        }
        String playlistName = input.getText().toString();
        // Disabled before the worker starts, so a second tap cannot start another export; the same
        // button is handed to the task as well.
        v.setEnabled(false);
        new WorkerThread(new PlaylistExportTask(m3uText, rootFolder, playlistName, activityLocal, v, dialogLocal, activityLocal1))
                .start();
    }
}
