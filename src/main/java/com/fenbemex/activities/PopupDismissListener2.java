/*
 * When a popup closes, briefly shows the host activity's top bar, but only if the activity has a
 * fade animator. Without one, dismissing does nothing.
 */
package com.fenbemex.activities;

import android.widget.PopupWindow;

final class PopupDismissListener2 implements PopupWindow.OnDismissListener {
	private final HostActivity owner;

	PopupDismissListener2(HostActivity owner) {
		this.owner = owner;
	}

	@Override
	public final void onDismiss() {
		HostActivity activity = this.owner;
		if (activity.fadeAnimator != null) {
			activity.showTopBarTemporarily();
		}
	}
}
