/*
 * Builds and shows the delete confirmation dialog for a selection. It offers only the delete modes
 * the first file's provider and location allow, and the chosen mode is passed to
 * FormatChoiceListener when confirmed. While the dialog is open, a worker thread measures the
 * selection and shows the running total in a bold label. Dismissing the dialog stops that thread.
 */
package com.fenbemex.resources;

import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.TextView;

import app.util.AppUtils;
import app.util.FolderSizeTask;
import app.util.WorkerThread;
import com.fenbemex.AppImpl;
import com.fenbemex.activities.BrowseActivity;
import com.fenbemex.dialog.AlertDialog;
import com.fenbemex.dialog.FormDialog;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.test.R;
import com.fenbemex.widgets.NestedRadioGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public final class DeleteConfirmDialog {

    public interface PropertiesCallback {

        void onProperties(Properties propertie);

    }

    /**
     * The set must not be empty, because the first element decides which delete modes are offered
     * for the whole selection.
     */
    public final void show(final Set<FileInfo> files,
            final BrowseActivity activity,
            final PropertiesCallback callback) {
        FormDialog dialog = new AlertDialog(
                activity,
                ResourceHelper.getString(R.string.delete),
                ResourceHelper.getString(R.string.delete_msg,
                        new Object[]{ResourceHelper.getQuantityString(R.plurals.num_items, files.size())}))
                .setPositiveButton(R.string.confirm);
        List<Integer> items = new ArrayList<>();
        FileInfo file = files.iterator().next();
        // When the provider supports sharing or search, permanent deletion is the only mode
        // offered and none of the local checks below run.
        if (file.provider.supportsSharing() || file.provider.supportsSearch()) {
            items.add(R.string.permanent);
        } else {
            // Trash is offered only if the provider is ready, the undo setting is on, a storage
            // root is found for the path, the path check against that root passes and the storage
            // supports trash for this path.
            if (file.provider.isReady() && AppImpl.settings.getCanUndo()) {
                String root = Storages.getStorageRoot(file.path);
                if (!TextUtils.isEmpty(root)
                        && !Storages.isPathInside(file.path, root)
                        && AppImpl.storage
                                .supportsTrash(file.path)) {
                    items.add(R.string.trash);
                }
            }
            // Permanent deletion is always offered, so the list never ends up empty.
            items.add(R.string.permanent);
            // Shredding needs write access to the directory itself or to its parent folder.
            if ((file.directory && new File(file.path).canWrite())
                    || new File(file.getParentPath()).canWrite()) {
                items.add(R.string.shred);
            }
            // The fast mode needs a directory, only empty folders in the selection and no
            // operation already running in BrowseActivity.
            if (file.directory
                    && AppUtils.areAllEmptyFolders(files)
                    && BrowseActivity.getCurrentOperation() == null) {
                items.add(R.string.fast);
            }
        }
        // A single option needs no choice, so no radio group is added and FormatChoiceListener
        // receives null.
        final NestedRadioGroup formatRadio = items.size() == 1 ? null
                : dialog.addRadioGroupFromIds(items.toArray(new Integer[items
                        .size()]));
        dialog.okListener = new FormatChoiceListener(formatRadio, callback, files);
        // The row starts as an ellipsis placeholder until the first scan result arrives;
        // lastAddedView then gives back the TextView just added.
        dialog.addTextRow(123456, "\u2026", false);
        final TextView label = (TextView) dialog.lastAddedView;
        label.setTypeface(label.getTypeface(), Typeface.BOLD);
        // The text is enlarged by 10 percent in pixels; for example, 20 px becomes 22 px.
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, label.getTextSize() * 1.1f);
        final WorkerThread task = new WorkerThread(new FolderSizeTask(files, false,
                new FolderSizeTask.ScanListener() {

                    public final void onEntry(String size, String name, String unit) {
                        // Entries in progress keep a trailing ellipsis, and the final notice drops
                        // it, so the label shows when the scan has finished.
                        label.setText("" + unit + " (" + size + ")\u2026");
                    }

                    public final void onNotice(String size, String name, String unit) {
                        label.setText("" + unit + " (" + size + ")");
                    }

                    // Scan errors are swallowed, so the label keeps whatever text it last showed.
                    public final void onError(Throwable ignored) {

                    }
                }));
        // Closing the dialog stops the size scan, so the worker does not outlive it.
        dialog.setOnDismissListener(new ThreadStopListener(task));
        dialog.show();
        // The thread starts only after the dialog is shown, so the label updates land on a view
        // that is already visible.
        task.start();
    }
}
