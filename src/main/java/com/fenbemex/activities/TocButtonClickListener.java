package com.fenbemex.activities;

import android.view.View;

import com.fenbemex.adapter.MenuItemAdapter;

/**
 * Shows the table of contents popup anchored to the activity's root view.
 */
final class TocButtonClickListener implements View.OnClickListener {
    private final EBookReaderActivity activity;
    private final MenuItemAdapter item;

    TocButtonClickListener(EBookReaderActivity eBookReaderActivity, MenuItemAdapter menuItemAdapter) {
        this.activity = eBookReaderActivity;
        this.item = menuItemAdapter;
    }

    @Override
    public final void onClick(View view) {
        // The anchor is set first: showPopup places the menu at it, and ignores a missing one.
        this.activity.helper.setAnchor(this.activity.rootView);
        this.activity.helper.showPopup(this.item, 0);
        // The click listener is set after showPopup, so the entries route to TocItemClickListener.
        this.activity.helper.setOnItemClickListener(new TocItemClickListener(this.activity));
    }
}
