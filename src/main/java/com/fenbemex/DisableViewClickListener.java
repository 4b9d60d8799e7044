/*
 * Shared click listener whose only action is to disable the clicked view, so repeat taps do
 * nothing.
 */
package com.fenbemex;

import android.view.View;

final class DisableViewClickListener implements View.OnClickListener {
    static final View.OnClickListener INSTANCE = new DisableViewClickListener();

    private DisableViewClickListener() {
    }

    @Override
    public final void onClick(View view) {
        view.setEnabled(false);
    }
}
