/*
 * Uploads a log file to a paste server chosen by mode. On success it posts a task to the main
 * handler that copies the link to the clipboard. Any failure is logged and shown as a failure
 * toast. Mode 1 sends a form post and expects a URL back. Mode 0 sends the raw bytes and builds
 * the link from the key in the returned JSON.
 */
package app.util;

import app.charset.Charsets;
import com.fenbemex.AppImpl;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.http.HttpBase;
import com.fenbemex.test.R;

import java.io.InputStream;

public final class PasteLogTask implements Runnable {

	private final FileInfo logSource;
	private final int mode;

	public PasteLogTask(FileInfo logSource, int mode) {
		this.logSource = logSource;
		this.mode = mode;
	}

	@Override
	public final void run() {

		HttpBase http = new HttpBase(Charsets.utf8, true, null, true, null);

		InputStream input = null;
		try {

			Thread thread = Thread.currentThread();

			input = logSource.openStream(0L);

			String result;

			switch (mode) {
				case 1: {
					String name = logSource.getName();
					String logData = StreamUtils.readTextBuffered(input, 16384);
					String auth_key = "YOUR_PASTEBIN_API_DEV_KEY";

					String data = String.format("api_option=%s&api_dev_key=%s&api_paste_name=%s&api_paste_code=%s", "paste", auth_key, UriUtils.urlEncode(name), UriUtils.urlEncode(logData));
					result = http.postBytes(AppImpl.settings.getPasteServer("https://pastebin.com") + "/api/api_post.php", data.getBytes(), http.formContentType, http.textContentType).asString();

					// This endpoint answers with plain text. Any reply that does not start with a
					// URL scheme is treated as an error message and thrown.
					if (!result.startsWith("http://") && !result.startsWith("https://")) {
						throw new Exception(result);
					}
					break;
				}
				case 0: {
					String hastebin = AppImpl.settings.getPasteServer("https://hastebin.com");
					String hasteKey = http.postBytes(hastebin + "/documents", StreamUtils.readBytes(input, 16384,
							0L, true), http.textContentType, http.jsonContentType).asJson().getString("key");
					result = hastebin + "/" + hasteKey;
					break;
				}
				default: {
					// Unknown modes end here and take the failure path in the catch below.
					throw new NullPointerException();
				}
			}

			// If the thread was interrupted, the result is dropped silently: no log line, no
			// clipboard copy and no toast.
			if (thread.isInterrupted()) {
				return;
			}

			DebugLog.logInfoTag("POST_LOG", "Log link: " + result);

			AppImpl.getHandler().post(new ClipboardCopyTask(result));

		} catch (Throwable th) {

			DebugLog.logErrorException("POST_LOG", th);

			AppUtils.postToast(R.string.failed);

		} finally {
			CommonUtils.closeQuietly(input);
		}
	}
}
