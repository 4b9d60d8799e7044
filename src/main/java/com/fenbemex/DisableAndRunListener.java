/*
 * Click handler that disables the clicked view and then hides the navigator.
 */
package com.fenbemex;

import android.view.View;

final class DisableAndRunListener implements View.OnClickListener {
    private final NavigationHub owner;

    DisableAndRunListener(NavigationHub owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        NavigationHub owner = this.owner;
        // Disabling comes first, so further taps on the same view are not delivered while the
        // navigator is hidden.
        view.setEnabled(false);
        owner.hideNavigator();
    }
}
