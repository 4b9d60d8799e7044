/*
 * A single shared dismiss listener for the storage permission dialog, which clears SafHelper's
 * pending-permission flag whenever that dialog closes.
 */
package com.fenbemex.resources;

import android.content.DialogInterface;

final class PermissionDismissListener implements DialogInterface.OnDismissListener {
	
	static final DialogInterface.OnDismissListener INSTANCE = new PermissionDismissListener();
		
	private PermissionDismissListener(){}

	@Override
	public void onDismiss(DialogInterface dialog) {
		SafHelper.resetPermissionFlag();
	}

	
}
