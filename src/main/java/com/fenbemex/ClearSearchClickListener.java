/*
 * Empties the search box and hides the clear button when the button is pressed.
 */
package com.fenbemex;

import android.view.View;
import android.widget.ImageView;

final class ClearSearchClickListener implements View.OnClickListener
{
    private final ImageView clearButton;
    private final ButtonsManager buttons;

    ClearSearchClickListener(final ButtonsManager buttons, final ImageView clearButton) {
        this.buttons = buttons;
        this.clearButton = clearButton;
    }

    @Override
    public final void onClick(final View view) {
        final ButtonsManager manager = this.buttons;
        final ImageView imageView = this.clearButton;
        // The find box may not exist yet; the button is hidden either way.
        if (manager.findBox != null) {
            manager.findBox.setText((CharSequence)"");
        }
        imageView.setVisibility(View.GONE);
    }
}
