/*
 * When the popup closes, clears the selected state that showAt set on an ImageView anchor, then
 * forwards the dismissal to the helper's optional onDismissListener.
 */
package com.fenbemex.dialog;

import android.widget.ImageView;
import android.widget.PopupWindow;

final class PopupDismissListener implements PopupWindow.OnDismissListener {
    private final PopupMenuHelper helper;

    PopupDismissListener(PopupMenuHelper helper) {
        this.helper = helper;
    }

    @Override
    public final void onDismiss() {
        PopupMenuHelper helper = this.helper;
        if (helper.popup.anchorView instanceof ImageView) {
            helper.popup.anchorView.setSelected(false);
        }
        if (helper.onDismissListener != null) {
            helper.onDismissListener.onDismiss();
        }
    }
}
