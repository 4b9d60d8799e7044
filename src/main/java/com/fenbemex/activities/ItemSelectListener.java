/*
 * When onOrientationSelected reports a choice, passes that index together with the viewer
 * activity's current charset name to ContentViewerActivity.saveSetting.
 */
package com.fenbemex.activities;

final class ItemSelectListener implements HostActivity.OrientationListener {
    private final ContentViewerActivity$2 activity;

    ItemSelectListener(ContentViewerActivity$2 activity) {
        this.activity = activity;
    }

    @Override
    public final void onOrientationSelected(int which) {
        ContentViewerActivity.saveSetting(activity.activity.charset.name(), which);
    }
}
