/*
 * Closes the font viewer helper's popup when any row of the attached list is clicked.
 */
package com.fenbemex.activities;

import android.view.View;
import android.widget.AdapterView;

final class ItemClickListener implements AdapterView.OnItemClickListener {
    private final FontViewerActivity activity;

    ItemClickListener(FontViewerActivity fontViewerActivity) {
        this.activity = fontViewerActivity;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
        adapterView.getAdapter().getItem(i);
        // The popup is reached through activity.helper, which must be set before a click arrives.
        this.activity.helper.popup.dismiss();
    }
}
