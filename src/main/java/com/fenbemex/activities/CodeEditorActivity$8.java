package com.fenbemex.activities;

import android.content.Intent;

import app.util.AppUtils;
import app.util.DebugLog;
import app.util.PathUtils;
import app.util.UriUtils;

import com.fenbemex.MediaNotifier;
import com.fenbemex.dialog.BrowseDialog;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.fileinfo.StreamChunker;
import com.fenbemex.provider.ArchiveResolver;
import com.fenbemex.provider.CloudService;

import editor.EventListener;
import editor.SpannedText;

import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Save As, off the UI thread: the text is written to a temp file in the charset and line breaks
 * picked, copied to the chosen path through that path's service, and then the document is closed,
 * read again (same file) or the copy is opened.
 */
final class CodeEditorActivity$8 implements Runnable {
	final CodeEditorActivity target;
	/** The temp file holding the text as saved. */
	FileInfo host;
	private final EventListener editor;
	private final SpannedText text;
	private final Charset charset;
	private final int lineBreak;
	private final String path;
	private final boolean exit;
	private final BrowseDialog dialog;

	CodeEditorActivity$8(CodeEditorActivity target, EventListener editor, SpannedText text, Charset charset, int lineBreak,
			String path, boolean exit, BrowseDialog dialog) {
		this.target = target;
		this.editor = editor;
		this.text = text;
		this.charset = charset;
		this.lineBreak = lineBreak;
		this.path = path;
		this.exit = exit;
		this.dialog = dialog;
	}

	@Override
	public final void run() {
		try {
			host = CodeEditorActivity.writeToTemp(editor, text, true, charset, lineBreak);
			CloudService service = ArchiveResolver.resolveNoCreate(path);
			FileInfo saved = service.uploadChunk(StreamChunker.of(new TextSourceProvider(this, editor)), 0L, path, null, null, true);
			if (saved == null) {
				throw new IOException("Couldn't save the file! >> " + path);
			}
			MediaNotifier.notifyAdded(saved);
			editor.dirty = false;
			target.handler.post(dialog::dismiss);
			if (path.equals(editor.fileName)) {
				editor.charset = charset;
				editor.autoCharset = false;
				editor.lineBreakType = lineBreak;
				target.handler.post(new DeferredRenderTask(this, exit, editor));
			} else {
				Intent intent = new Intent(Intent.ACTION_VIEW, UriUtils.toUri(saved.path)).putExtra("charset", charset.name());
				target.handler.post(new DeferredIntentTask(this, exit, editor, intent));
			}
		} catch (Throwable th) {
			DebugLog.logErrorException("CodeEditorActivity", th);
			AppUtils.postToast(PathUtils.getErrorMessage(th));
		} finally {
			target.saving = false;
		}
	}
}
