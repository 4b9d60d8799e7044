package com.fenbemex.activities;

import android.widget.PopupWindow;

final class PopupDismissListener2 implements PopupWindow.OnDismissListener {
	private final ThemedActivity owner;

	PopupDismissListener2(ThemedActivity owner) {
		this.owner = owner;
	}

	@Override
	public final void onDismiss() {
		ThemedActivity activity = this.owner;
		if (activity.fadeAnimator != null) {
			activity.showTopBarTemporarily();
		}
	}
}
