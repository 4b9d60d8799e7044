/*
 * Click handler for ConfigServerWidget. A click on the view with id R.id.toggle calls the widget's
 * onBackPressed, and clicks on any other view are ignored.
 */
package com.fenbemex.activities;

import android.view.View;

import com.fenbemex.test.R;

final class ToggleClickListener implements View.OnClickListener {
    private final ConfigServerWidget widget;

    ToggleClickListener(ConfigServerWidget widget) {
        this.widget = widget;
    }

    @Override
    public final void onClick(View v) {
        final ConfigServerWidget self = widget;
        final int id = v.getId();
        if (id != R.id.toggle) {
            return;
        }
        self.onBackPressed();
    }
}
