/*
 * When a popup closes and a fade animator exists, cancels the pending top-bar hide and makes the
 * bar root visible again. Without a fade animator it does nothing.
 */
package com.fenbemex.activities;

import android.view.View;
import android.widget.PopupWindow;

final class PopupDismissListener implements PopupWindow.OnDismissListener {

	PopupDismissListener(HostActivity owner) {
		this.owner = owner;
	}

	@Override
	public final void onDismiss() {
		HostActivity activity = owner;
		if (null != activity.fadeAnimator) {
			activity.handler.removeCallbacks(activity.hideTopBarRunnable);
			if (null != activity.fadeAnimator) {
				activity.fadeAnimator.b();
			}

			if (activity.rootView.getVisibility() != View.VISIBLE) {
				activity.rootView.setVisibility(View.VISIBLE);
			}
		}
	}

	private final HostActivity owner;

}
