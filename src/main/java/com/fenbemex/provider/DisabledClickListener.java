/*
 * Shared stateless click listener that only disables the clicked view; promptDecryptKey uses it
 * for Cancel.
 */
package com.fenbemex.provider;

import android.view.View;

final class DisabledClickListener implements View.OnClickListener {
	private DisabledClickListener() {}

	static final View.OnClickListener INSTANCE = new DisabledClickListener();

	@Override
	public final void onClick(View v) {
		v.setEnabled(false);
	}
}
