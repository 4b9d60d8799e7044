/*
 * Copies the given text to the clipboard, then shows a toast saying it was copied.
 */
package app.util;

import com.fenbemex.test.R;

final class ClipboardCopyTask implements Runnable {

	private final String text;

	ClipboardCopyTask(String text) {
		this.text = text;
	}

	@Override
	public final void run() {
		AppUtils.copyToClipboard(text);
		AppUtils.postToast(R.string.text_copied);
	}

}
