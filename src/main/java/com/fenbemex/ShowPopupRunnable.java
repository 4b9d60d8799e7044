package com.fenbemex;

import app.util.AppUtils;

/**
 * Deferred call that hands the find box to AppUtils.updateKeyboard with the flag set to true.
 */
final class ShowPopupRunnable implements Runnable
{
    private final ButtonsManager buttons;

    ShowPopupRunnable(final ButtonsManager buttons) {
        this.buttons = buttons;
    }

    @Override
    public final void run() {
        final ButtonsManager manager = this.buttons;
        AppUtils.updateKeyboard(manager.owner.activity, manager.findBox, true);
    }
}
