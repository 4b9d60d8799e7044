/*
 * Saves or clears tags for a set of files under a progress dialog. Each entry with an audio or
 * video extension and a set directory flag is opened. With null tag data its tags are removed;
 * otherwise the tag data is applied and written. Cancellation and progress are checked after each
 * processed file, and errors become one long toast. The CPU wake lock taken by SaveTagsListener is
 * released in every case.
 */
package app.tagging;

import app.util.AppUtils;
import app.util.DebugLog;
import app.util.MimeTypes;
import app.util.PathUtils;
import app.util.WakeLocks;

import android.app.Activity;
import android.widget.Toast;

import com.fenbemex.ProgressDialogHelper;
import com.fenbemex.ProgressListener;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.test.R;

import java.util.Iterator;
import java.util.Set;

import app.taglib.Mp4Tag;

final class SaveTagsTask implements ProgressDialogHelper.ProgressAction {
        private final TagHelper editor;
        private final Set tracks;
        private final TagHelper.TagInfo data;
        private final boolean extractData;
        private final boolean removeCovers;
        private final boolean autoRename;
        private final Activity activity;

        SaveTagsTask(TagHelper tagHelper, Set set, TagHelper.TagInfo tagInfo,
                boolean extractData, boolean removeCovers, boolean autoRename, Activity activity) {
            this.editor = tagHelper;
            this.tracks = set;
            this.data = tagInfo;
            this.extractData = extractData;
            this.removeCovers = removeCovers;
            this.autoRename = autoRename;
            this.activity = activity;
        }

        @Override
        public final void execute(ProgressListener progressListener) {
            TagHelper tagHelper = this.editor;
            Set set = this.tracks;
            TagHelper.TagInfo tagInfo = this.data;
            try {
                int doneCount = 0;
                long size = set.size();
                Iterator it = set.iterator();
                while (it.hasNext()) {
                    FileInfo fileInfo = (FileInfo) it.next();
                    // Entries that fail either check are skipped and do not advance the progress
                    // count.
                    if (MimeTypes.isAudioOrVideo(fileInfo.extension) && fileInfo.directory) {
                        Object openTagFile = tagHelper.openTagFile(fileInfo);
                        boolean isValidTarget = TagHelper.isValidTarget(openTagFile);
                        // A null tagInfo is the remove-all case from SaveTagsListener.
                        if (tagInfo == null) {
                            if (isValidTarget) {
                                // For tagger-backed files, clearTags is invoked reflectively with
                                // the opened object as its single Object argument.
                                tagHelper.tagger.callMethod("clearTags", new Class[] { Object.class },
                                        new Object[] { openTagFile });
                            } else {
                                ((Mp4Tag) openTagFile).tags = null;
                                ((Mp4Tag) openTagFile).artwork = null;
                                // Other files are treated as Mp4Tag: their text tags and artwork
                                // are dropped, and the file is rewritten without renaming and with
                                // no cover.
                                tagHelper.writeTags(fileInfo, openTagFile, false, extractData, null);
                            }
                        } else {
                            // The single-file flag is true only when the set holds exactly one
                            // entry, skipped entries included; one audio file selected together
                            // with one image gives false.
                            tagHelper.applyTagInfo(openTagFile, tagInfo, set.size() == 1, removeCovers);
                            // Renaming follows the auto-rename option. The cover passed is
                            // tagInfo.cover, which is null after the cover was cleared.
                            tagHelper.writeTags(fileInfo, openTagFile, autoRename, extractData, tagInfo.cover);
                        }
                        // Cancellation is checked only after a file is fully written, so the
                        // current file is completed first; the InterruptedException then goes
                        // through the catch like any error.
                        if (ProgressDialogHelper.isCancelled()) {
                            throw new InterruptedException();
                        }
                        doneCount++;
                        ProgressDialogHelper.updateProgress(activity, doneCount, size);
                    }
                }
            } catch (Throwable th) {
                String message = PathUtils.getErrorMessage(th);
                DebugLog.logErrorFormat("TAG_HELPER", "SAVE_TAG", message);
                // The toast shows one of three texts. An OutOfMemoryError, or a message mentioning
                // OutOfMemory, gives not_enough_memory. A message equal to not_possible once the
                // IllegalArgumentException prefix is removed, e.g.
                // "java.lang.IllegalArgumentException: NOT_POSSIBLE", gives the not_possible text.
                // Anything else shows that stripped message itself.
                AppUtils.postToast(
                        ((th instanceof OutOfMemoryError) || message.contains("OutOfMemory"))
                                ? ResourceHelper.getText(R.string.not_enough_memory)
                                : message.replace("java.lang.IllegalArgumentException: ", "")
                                        .equalsIgnoreCase("not_possible")
                                ? ResourceHelper.getText(R.string.not_possible)
                                : message.replace("java.lang.IllegalArgumentException: ", ""),
                        Toast.LENGTH_LONG);
            } finally {
                // The finally block releases the lock after success, error and cancellation alike,
                // posted 300 ms later on the editor's handler.
                tagHelper.handler.postDelayed(WakeLocks::releaseCpuLock, 300);
            }
        }
    }
