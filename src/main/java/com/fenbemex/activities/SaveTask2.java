/*
 * Saves an editor's text in the background. The text is first written to a temp file, and then,
 * unless lines are wrapped or the editor is read-only, streamed to its storage under the editor's
 * file name. Unless saving as, the editor's saved undo point and reading offsets are updated next.
 * onSaved then runs on the UI thread with the uploaded item, or with null when nothing was
 * uploaded.
 */
package com.fenbemex.activities;

import com.fenbemex.ProgressDialogHelper;
import com.fenbemex.ProgressListener;
import com.fenbemex.MediaNotifier;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.fileinfo.StreamChunker;
import com.fenbemex.provider.ArchiveResolver;
import com.fenbemex.provider.CloudService;
import com.fenbemex.widgets.MiEditor;

import app.util.AppUtils;
import app.util.DebugLog;
import app.util.PathUtils;

final class SaveTask2 implements ProgressDialogHelper.ProgressAction {
  /**
   * The constructor always sets this to false, so the first branch below depends only on
   * wrapLines.
   */
  private final boolean reload;
  private final MiEditor editor;
  private final boolean restore;
  private final int cursor;
  private final TextEditorActivity activity;
  
  SaveTask2(final TextEditorActivity activity, final MiEditor editor,
      final boolean saveAs, final int cursor) {
    super();
    this.activity = activity;
    this.editor = editor;
    this.reload = false;
    this.restore = saveAs;
    this.cursor = cursor;
  }
  
  @Override
  public final void execute(ProgressListener listener) {
    final TextEditorActivity act = activity;
    final MiEditor editor = this.editor;
    
    final boolean reload = this.reload;
    
    final boolean saveAs = this.restore;
    final int cursor = this.cursor;
    
    // The text is read once here, and every step below uses this snapshot.
    String charData = editor.getText().toString();
    
    try {
      final FileInfo tempFile = TextEditorActivity.saveEditorContent(editor, charData, false, editor.charset, editor.zoomLevel,
          false);
      
      // A cancelled progress dialog stops here, so nothing is uploaded and onSaved is not called.
      if (ProgressDialogHelper.isCancelled()) return;
      
      FileInfo file = null;
      
      if (reload || editor.wrapLines) {
        DebugLog.logDebugTag("TextEditorActivity", "Save temp file.");
      } else if (!editor.readOnly) {
        CloudService cloud = ArchiveResolver.resolveNoCreate(editor.fileName);
        
        // Chunks are read from the temp file on demand by offset, starting at 0.
        file = cloud.uploadChunk(StreamChunker.of(offset -> TextEditorActivity.readChunk(tempFile, offset)),
            0L, editor.fileName, null, null, true);
        
        // A null result becomes an exception, so the catch below logs it and shows its message.
        if (file == null) throw new Exception("Couldn't upload! >> " + editor.fileName);
        
        if (cloud.supportsThumbnails()) {
          FileInfo tempSource = FileInfo.create(cloud, editor.fileName, editor.filePath, false);
          
          // This updates the activity's current editor, not necessarily this.editor, and stores
          // the same id in the intent as "real_id".
          act.editor.filePath = file.query;
          act.getIntent().putExtra("real_id", file.query);
          
          // The old item is deleted only when its hash key differs from the upload's, and the
          // removal is announced only if the delete succeeded.
          if (file.hashKey != tempSource.hashKey && tempSource.delete()) {
            MediaNotifier.notifyAddedOrRemoved(tempSource, false);
          }
        }
      }
      
      if (!saveAs) {
        act.stats = null;
        
        if (editor.undoStack != null) {
          // The current undo position becomes the saved one.
          editor.undoStack.savedPosition = editor.undoStack.position;
        }
        
        if (editor.highlighting) {
          editor.timestamp = editor.lastScrollX = charData.length();
          TextEditorActivity.updateReader(editor, -1L, true);
        } else {
          // Example: timestamp 5000, lastScrollX 2000 and selection start 100 give an offset of
          // 3100, and cursor 2 uses the last character instead. With a charBuffer of length 1000,
          // buffer is 1300 and timestamp becomes 1800.
          long offset = editor.timestamp - editor.lastScrollX + (cursor == 2 ? charData.length()
              - 1 : editor.getSelectionStart());
          
          offset = Math.max(offset, 0);
          
          editor.lastEventTime = offset;
          
          int buffer = (int) (editor.charBuffer.length * 1.3);
          
          editor.timestamp = Math.max(offset - buffer, 0);
        }
      }
      
      final FileInfo file_ = file;
      
      act.runOnUiThread(() -> act.onSaved(editor, file_, saveAs));
    } catch (Throwable th) {
      // Any failure, the upload exception above included, is logged and shown as a toast, and
      // onSaved is skipped.
      DebugLog.logErrorException("TextEditorActivity", th);
      AppUtils.postToast(PathUtils.getErrorMessage(th));
    }
  }
}
