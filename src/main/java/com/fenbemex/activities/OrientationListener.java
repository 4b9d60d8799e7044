/*
 * Maps rotation callback values to a requested orientation on the host activity: 0 gives reverse
 * landscape, 1 landscape, and 2 or 3 portrait. Any other value leaves the orientation unchanged.
 */
package com.fenbemex.activities;

import android.content.pm.ActivityInfo;

final class OrientationListener implements app.util.OrientationListener.RotationCallback {
    private final HostActivity activity;

    OrientationListener(HostActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onRotation(int i) {
        final HostActivity activity = this.activity;

        switch (i) {
            case 0:
                i = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                break;
            case 2:
            case 3:
                i = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;
            case 1:
                // Case 1 sets the orientation directly and returns, with the same effect as the
                // shared call below.
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                return;
            default:
                return;
        }
        activity.setRequestedOrientation(i);
    }
}
