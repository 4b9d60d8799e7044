/*
 * Progress-dialog action that saves an editor. It always writes the text to a temp file first; for
 * a writable, non-temp editor it then uploads that temp copy to the editor's file location. On
 * success it posts onSaved to the activity's handler, on failure it logs and shows a toast, and in
 * both cases it finishes the editor's progress.
 */
package com.fenbemex.activities;

import app.util.AppUtils;
import app.util.DebugLog;
import app.util.PathUtils;

import com.fenbemex.MediaNotifier;
import com.fenbemex.ProgressListener;
import com.fenbemex.ProgressDialogHelper;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.fileinfo.StreamChunker;
import com.fenbemex.provider.ArchiveResolver;
import com.fenbemex.provider.CloudService;

import editor.EventListener;

final class SaveTask implements ProgressDialogHelper.ProgressAction {
    private final boolean tempOnly;
    private final boolean flag;
    private final CodeEditorActivity activity;
    private final EventListener editor;

    SaveTask(CodeEditorActivity activity, EventListener eventListener, boolean flag) {
        this.activity = activity;
        this.editor = eventListener;
        this.tempOnly = false;
        this.flag = flag;
    }

    @Override
    public final void execute(ProgressListener progressListener) {
        CodeEditorActivity codeEditorActivity = this.activity;
        EventListener eventListener = this.editor;
        boolean tempOnly = this.tempOnly;
        final boolean flag = this.flag;
        try {
            // The temp copy uses the editor's charset and line-break type, so the upload sends
            // bytes already encoded that way.
            FileInfo tempFile = CodeEditorActivity.writeToTemp(eventListener, eventListener.getText(), false, eventListener.charset, eventListener.lineBreakType);
            FileInfo fileInfo = null;
            // tempOnly, which the constructor sets to false, or the editor's temp flag ends the
            // work after the temp write, with fileInfo left null.
            if (tempOnly || eventListener.temp) {
                DebugLog.logDebugTag("CodeEditorActivity", "Save temp file.");
            } else if (eventListener.writable) {
                // Copy the temp file to the editor's real location.
                CloudService resolveNoCreate = ArchiveResolver.resolveNoCreate(eventListener.fileName);
                // The chunker streams the temp file's contents into the upload, with true as the
                // last upload argument. A null result is turned into an exception.
                fileInfo = resolveNoCreate.uploadChunk(StreamChunker.of(out -> CodeEditorActivity.writeContent(tempFile, out)), 0, eventListener.fileName, null, null, true);
                if (fileInfo == null) {
                    throw new Exception("Couldn't upload! >> " + eventListener.fileName);
                } else if (resolveNoCreate.supportsThumbnails()) {
                    // When the backend supports thumbnails, the old entry is resolved from the
                    // earlier realId. Only then are realId and the intent's real_id extra replaced
                    // with the new query.
                    FileInfo previous = FileInfo.create(resolveNoCreate, eventListener.fileName, eventListener.realId, false);
                    codeEditorActivity.editor.realId = fileInfo.query;
                    codeEditorActivity.getIntent().putExtra("real_id", fileInfo.query);
                    // The old entry is deleted and reported as removed only when its hashKey
                    // differs; if the delete fails, no notice is sent.
                    if (fileInfo.hashKey != previous.hashKey && previous.delete()) {
                        MediaNotifier.notifyAddedOrRemoved(previous, false);
                    }
                }
            }
            FileInfo saved = fileInfo;
            // onSaved runs through the handler with flag unchanged. A non-writable, non-temp
            // editor also reaches this point, with saved null.
            codeEditorActivity.handler.post(() -> codeEditorActivity.onSaved(eventListener, saved, flag));
        } catch (Throwable e) {
            DebugLog.logErrorException("CodeEditorActivity", e);
            AppUtils.postToast(PathUtils.getErrorMessage(e));
        }
        // Sits after the try/catch, so the progress ends both after success and after any caught
        // failure.
        eventListener.progress.finish();
    }
}
