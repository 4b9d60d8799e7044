/*
 * Forwards each touch on the list to the font viewer's zoom gesture handler; a true result
 * consumes the touch and keeps it from the list's own handling.
 */
package com.fenbemex.activities;

import android.view.MotionEvent;
import android.view.View;

final class ListTouchListener implements View.OnTouchListener {
    private final FontViewerActivity activity;

    ListTouchListener(FontViewerActivity fontViewerActivity) {
        this.activity = fontViewerActivity;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        return this.activity.onZoomGesture(motionEvent);
    }
}
