/*
 * On each callback a from the imported n_2.b_2 interface, invalidates the owning activity's
 * content view so that it redraws.
 */
package com.fenbemex;

import android.a.a.a.a.n_2;

final class ViewInvalidateListener implements n_2.b_2
{
    private final ButtonsManager buttons;

    ViewInvalidateListener(final ButtonsManager buttons) {
        this.buttons = buttons;
    }

    @Override
    public final void a(final n_2 animator) {
        this.buttons.owner.activity.contentView.invalidate();
    }
}
