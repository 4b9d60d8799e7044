/*
 * Ignores its arguments, shows a progress dialog that runs a ManifestExporter for the stored file
 * and activity, and returns false; the export, with its caching and failure toast, runs as the
 * dialog's action.
 */
package com.fenbemex.resources;

import android.app.Activity;

import com.fenbemex.ProgressDialogHelper;
import com.fenbemex.fileinfo.FileInfo;

import app.util.SettingKeys.ArgsPredicate;

final class ShowManifestAction implements ArgsPredicate {
    private final Activity activity;
    private final FileInfo item;

    ShowManifestAction(final Activity activity, final FileInfo file) {
        this.activity = activity;
        this.item = file;
    }

    @Override
    public final boolean accept(final Object[] array) {
        final Activity activity = this.activity;
        final FileInfo item = this.item;
        ProgressDialogHelper.showProgressDialog(activity, true, true, new ManifestExporter(item, activity));
        return false;
    }
}
