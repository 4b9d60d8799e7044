/*
 * A shared click listener that disables any view it is attached to.
 */
package com.fenbemex.resources;

import android.view.View;
import android.view.View.OnClickListener;

public final class DisableOnClickListener2 implements OnClickListener {

    /**
     * There is a single stateless instance, and the private constructor prevents others from being
     * created.
     */
    public static final OnClickListener DISABLER = new DisableOnClickListener2();

    private DisableOnClickListener2() {}

    public final void onClick(View view) {
        view.setEnabled(false);
    }

}
