/*
 * Renames an item chosen in the browse screen to the captured new name, and shows a failure toast
 * when rename returns false.
 */
package com.fenbemex.activities;

import app.util.AppUtils;
import app.util.SettingKeys;

import com.fenbemex.test.R;

final class RenameRunnable implements Runnable {
    private final String newName;
    private final BrowseActivity$9 outer;
    private final String sourcePath;

    RenameRunnable(BrowseActivity$9 outer, String sourcePath, String newName) {
        this.outer = outer;
        this.sourcePath = sourcePath;
        this.newName = newName;
    }

    @Override
    public final void run() {
        // The source path goes into the static SettingKeys.sourcePath, shared across the app,
        // before rename is called with val$c and the new name.
        SettingKeys.sourcePath = this.sourcePath;
        if (!AppUtils.rename(this.outer.val$c, this.newName)) {
            AppUtils.postToast(Integer.valueOf(R.string.failed));
        }
    }
}
