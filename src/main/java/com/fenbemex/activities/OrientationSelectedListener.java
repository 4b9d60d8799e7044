/*
 * Receives the orientation chosen in the host activity and stores it through the static
 * EBookReaderActivity.saveOrientation, without using the held activity.
 */
package com.fenbemex.activities;

final class OrientationSelectedListener implements HostActivity.OrientationListener {
    private final EBookReaderActivity activity;

    OrientationSelectedListener(EBookReaderActivity eBookReaderActivity) {
        this.activity = eBookReaderActivity;
    }

    @Override
    public final void onOrientationSelected(int i) {
        EBookReaderActivity.saveOrientation(i);
    }
}
