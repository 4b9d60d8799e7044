/*
 * Progress action that applies the locale named by path on the progress thread. Only if that
 * reports success does it run the callback on the activity's UI thread through CallbackWrapper.
 */
package com.fenbemex;

import com.fenbemex.activities.BrowseActivity;
import com.fenbemex.activities.PreferenceActivity;

final class PathCallbackTask implements ProgressDialogHelper.ProgressAction {
    private final NavigationHub owner;
    private final String path;
    private final app.util.SettingKeys.ArgsPredicate callback;

    PathCallbackTask(NavigationHub owner, String path, app.util.SettingKeys.ArgsPredicate callback) {
        this.owner = owner;
        this.path = path;
        this.callback = callback;
    }

    @Override
    public final void execute(ProgressListener listener) {
        NavigationHub owner = this.owner;
        String path = this.path;
        app.util.SettingKeys.ArgsPredicate callback = this.callback;
        // On a false result the callback is never called, and nothing else is reported from here.
        if (PreferenceActivity.applyLocale(path, ProgressDialogHelper.progressThread)) {
            BrowseActivity activity = owner.activity;
            activity.runOnUiThread(CallbackWrapper.wrap(callback));
        }
    }
}
