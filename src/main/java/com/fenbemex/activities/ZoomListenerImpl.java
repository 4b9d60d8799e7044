/*
 * Stores each new zoom level as the font viewer's font size and invalidates the list's views so
 * the visible rows redraw at that size.
 */
package com.fenbemex.activities;

final class ZoomListenerImpl implements FontViewerActivity.ZoomListener {
    private final FontViewerActivity activity;

    ZoomListenerImpl(FontViewerActivity fontViewerActivity) {
        this.activity = fontViewerActivity;
    }

    @Override
    public final void onZoomChanged(int i) {
        this.activity.fontSize = i;
        this.activity.listView.invalidateViews();
    }
}
