/*
 * Stateless click handler that disables whichever view was clicked; its single instance is shared
 * through the static disabler field.
 */
package com.fenbemex.resources;

import android.view.View;

final class DisableOnClickListener implements View.OnClickListener {
    static final View.OnClickListener disabler = new DisableOnClickListener();

    private DisableOnClickListener() {
    }

    @Override
    public final void onClick(View view) {
        view.setEnabled(false);
    }
}
