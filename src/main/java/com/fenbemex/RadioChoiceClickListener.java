/*
 * OK handler of a dialog with two radio groups: one picks the target, the other picks the task
 * mode. The target can be the active page's current folder, a path chosen later in a picker, or
 * the path and storage given to the constructor. The task is built by createTask and started with
 * loadTarget.
 */
package com.fenbemex;

import android.view.View;
import android.widget.RadioGroup;

import com.fenbemex.dialog.FormDialog;
import com.fenbemex.provider.CloudService;
import com.fenbemex.test.R;
import com.fenbemex.widgets.PageGridView;

import java.util.Set;

/**
 * OK button of the target dialog: uses the current folder, opens the path
 * picker, or keeps the given path, then starts the chosen task.
 */
final class RadioChoiceClickListener implements View.OnClickListener {

    private final NavigationHub host;
    private final FormDialog dialog;
    /** Choice of the target path. */
    private final RadioGroup currentGroup;
    private final String path;
    private final CloudService adapter;
    private final String currentPath;
    /** Choice of the task mode. */
    private final RadioGroup otherGroup;
    private final Set selection;

    RadioChoiceClickListener(NavigationHub host, FormDialog dialog,
                             RadioGroup currentGroup, String path,
                             CloudService adapter, String currentPath,
                             RadioGroup otherGroup, Set selection) {
        this.host = host;
        this.dialog = dialog;
        this.currentGroup = currentGroup;
        this.path = path;
        this.adapter = adapter;
        this.currentPath = currentPath;
        this.otherGroup = otherGroup;
        this.selection = selection;
    }

    @Override
    public final void onClick(View view) {
        FormDialog formDialog = dialog;
        RadioGroup sourceGroup = currentGroup;
        String targetPath = path;
        CloudService storage = adapter;
        String current = currentPath;
        RadioGroup modeGroup = otherGroup;
        Set items = selection;
        // The dialog closes first, in all three cases.
        formDialog.dismiss();
        int checked = sourceGroup.getCheckedRadioButtonId();
        // Radio button ids are string resource ids, so the checked id is compared with R.string
        // values.
        if (checked == R.string.current_folder) {
            PageGridView clonedPanel = host.activity.getActivePage();
            // Both storage and path come from the active page at click time and replace the
            // constructor's values.
            storage = clonedPanel.getIAdapter().storage;
            targetPath = current;
        } else if (checked == R.string.three_dot) {
            // The picker receives the mode id and the selection, and no task is created here.
            host.showPathDialog(modeGroup.getCheckedRadioButtonId(), items);
            return;
        }
        // Example: when neither current_folder nor three_dot is checked, the constructor's path
        // and adapter are used unchanged.
        host.loadTarget(host.createTask(modeGroup.getCheckedRadioButtonId(), items),
                targetPath, storage, null);
    }
}
