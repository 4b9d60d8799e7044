/*
 * Carries one action and intent from the media broadcast receiver to the UI thread. There
 * runOnUiThread runs it, and it calls onIntentReceived.
 */
package com.fenbemex.activities;

import android.content.Intent;

final class ReceiverDispatchTask implements Runnable {

	ReceiverDispatchTask(FenbemexActivity receiver, String action, Intent intent) {
		this.receiver = receiver;
		this.action = action;
		this.intent = intent;
	}

	@Override
	public final void run() {
		receiver.onIntentReceived(action, intent);
	}

	private final FenbemexActivity receiver;
	private final String action;
	private final Intent intent;

}
