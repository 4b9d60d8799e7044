/*
 * Forwards each click to the shared ButtonsManager, using the clicked view's id as the action and
 * the view itself as the anchor.
 */
package com.fenbemex;

import android.view.View;

final class ActionClickListener implements View.OnClickListener
{
    private final ButtonsManager buttons;

    ActionClickListener(final ButtonsManager buttons) {
        this.buttons = buttons;
    }

    @Override
    public final void onClick(final View view) {
        this.buttons.onButtonClick(view.getId(), view);
    }
}
