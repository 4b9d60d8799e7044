package com.fenbemex.activities;

import app.util.AppUtils;
import app.util.DebugLog;
import app.util.PathUtils;

import com.fenbemex.dialog.BrowseDialog;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.widgets.MiEditor;

import java.nio.charset.Charset;

/**
 * Save As, first half, off the UI thread: the whole text (the loaded portion with the rest of the
 * file around it) is written to a temp file in the chosen charset and line breaks, then handed to
 * the activity to be copied to the chosen path.
 */
final class TempFileRunnable implements Runnable {
	private final TextEditorActivity activity;
	private final MiEditor editor;
	private final String contents;
	private final Charset charset;
	private final int lineBreak;
	private final String path;
	private final boolean exit;
	private final BrowseDialog dialog;

	TempFileRunnable(TextEditorActivity activity, MiEditor editor, String contents, Charset charset, int lineBreak,
			String path, boolean exit, BrowseDialog dialog) {
		this.activity = activity;
		this.editor = editor;
		this.contents = contents;
		this.charset = charset;
		this.lineBreak = lineBreak;
		this.path = path;
		this.exit = exit;
		this.dialog = dialog;
	}

	@Override
	public final void run() {
		try {
			FileInfo tempFile = TextEditorActivity.saveToTemp(editor, contents, charset, lineBreak);
			// Saved over its own file, the page is read again in the charset chosen.
			if (path.equals(editor.document.path)) {
				editor.charset = charset;
			}
			TextEditorActivity.saveAs(activity, editor, tempFile, path, exit);
			activity.runOnUiThread(dialog::dismiss);
		} catch (Throwable th) {
			DebugLog.logErrorException("TextEditorActivity", th);
			AppUtils.postToast(PathUtils.getErrorMessage(th));
		} finally {
			// Lets the dialog's Save button start another save.
			activity.loading = false;
		}
	}
}
