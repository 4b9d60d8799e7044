package com.fenbemex.activities;

import android.content.Intent;

import app.util.AppUtils;
import app.util.DebugLog;
import app.util.PathUtils;
import app.util.UriUtils;

import com.fenbemex.MediaNotifier;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.fileinfo.StreamChunker;
import com.fenbemex.provider.ArchiveResolver;
import com.fenbemex.provider.CloudService;
import com.fenbemex.widgets.MiEditor;

import java.io.IOException;

/**
 * Save As, second half: the temp file holding the whole new text is copied to the chosen path
 * through that path's provider; then the page is closed, reloaded (same file) or the copy is
 * opened in its own page.
 */
final class TextEditorActivity$3 implements Runnable {
	final TextEditorActivity activity;
	final FileInfo tempFile;
	private final MiEditor editor;
	private final String path;
	private final boolean exit;

	TextEditorActivity$3(TextEditorActivity activity, MiEditor editor, FileInfo tempFile, String path, boolean exit) {
		this.activity = activity;
		this.editor = editor;
		this.tempFile = tempFile;
		this.path = path;
		this.exit = exit;
	}

	@Override
	public final void run() {
		MiEditor editor = this.editor;
		try {
			CloudService target = ArchiveResolver.resolveNoCreate(path);
			FileInfo saved = target.uploadChunk(StreamChunker.of(new PageReaderFactory(this, editor)), 0L, path, null, null, true);
			if (saved == null) {
				throw new IOException("Couldn't save the file! >> " + path);
			}
			MediaNotifier.notifyAdded(saved);
			// The text on the page now matches a file, so closing it asks nothing.
			if (editor.undoStack != null) {
				editor.undoStack.savedPosition = editor.undoStack.position;
			}
			editor.changed = false;
			if (path.equals(editor.document.path)) {
				// The page is read again from the file's start, as it now stands.
				editor.timestamp = 0L;
				activity.runOnUiThread(new ScrollToEdgeTask(this, exit, editor));
			} else {
				Intent intent = new Intent(Intent.ACTION_VIEW, UriUtils.toUri(saved.path));
				activity.runOnUiThread(new ScrollOrOpenTask(this, exit, editor, intent));
			}
		} catch (Throwable th) {
			DebugLog.logErrorException("TextEditorActivity", th);
			AppUtils.postToast(PathUtils.getErrorMessage(th));
		}
	}
}
