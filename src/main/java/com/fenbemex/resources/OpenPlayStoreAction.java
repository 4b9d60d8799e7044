/*
 * Opens the store details page of the stored package whenever accept is called, and always returns
 * false.
 */
package com.fenbemex.resources;

import app.util.AppUtils;
import app.util.SettingKeys.ArgsPredicate;

import android.app.Activity;

import com.fenbemex.test.R;

final class OpenPlayStoreAction implements ArgsPredicate {
    private final Activity activity;
    private final String packageName;

    OpenPlayStoreAction(final Activity activity, final String packageName) {
        this.activity = activity;
        this.packageName = packageName;
    }

    @Override
    public final boolean accept(final Object[] array) {
        if (!AppUtils.openUrl(this.activity, (PackageHelper.getPackageInfo2("com.android.vending", 129) != null ? "market://" : "https://play.google.com/store/apps/") + "details?id=" + this.packageName)) {
            AppUtils.cancelToast();
            AppUtils.postToast(Integer.valueOf(R.string.failed));
        }
        return false;
    }
}
