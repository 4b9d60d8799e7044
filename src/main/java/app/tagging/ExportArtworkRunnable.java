/*
 * Writes a track's embedded artwork to a new file named from a base path, and is run on a
 * background thread. It opens the track's tag and takes the MIME type and bytes from the tagger,
 * or from the Mp4Tag's CmnTag tags for other tag objects. It then creates "<target>.<ext>", copies
 * the bytes in and reports the file to the media notifier. Any error is logged under
 * EXPORT_ARTWORK and shown as the failed toast.
 */
package app.tagging;

import app.util.AppUtils;
import app.util.DebugLog;
import app.util.MimeTypes;
import app.util.PathUtils;
import app.util.StreamUtils;

import android.text.TextUtils;

import com.fenbemex.MediaNotifier;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.fileio.ContentRequest;
import com.fenbemex.provider.FileOperations;
import com.fenbemex.test.R;

import app.taglib.CmnTag;
import app.taglib.Mp4Tag;

final class ExportArtworkRunnable implements Runnable {
        private final TagHelper editor;
        private final String baseName;
        private final FileInfo track;

        ExportArtworkRunnable(TagHelper tagHelper, String baseName, FileInfo fileInfo) {
            this.editor = tagHelper;
            this.baseName = baseName;
            this.track = fileInfo;
        }

        public final void run() {
            TagHelper tagHelper = this.editor;
            FileInfo fileInfo = this.track;
            try {
                // The target is the base name joined with the track's display path; the extension
                // is appended later, once the MIME type is known.
                String targetPath = AppUtils.joinPath(baseName, fileInfo.getDisplayPath());
                Object openTagFile = tagHelper.openTagFile(fileInfo);
                boolean isValidTarget = TagHelper.isValidTarget(openTagFile);
                byte[] artworkBytes = null;
                Object artwork = null;
                String mimeType;
                // Two tag shapes are handled. Objects accepted by isValidTarget go through the
                // tagger; anything else is cast to Mp4Tag, so an object of another type ends in
                // the catch with a ClassCastException.
                if (isValidTarget) {
                    Object tag = tagHelper.tagger.getTag(openTagFile);
                    if (tag == null) {
                        // A missing tag becomes an exception, so the export reports failure
                        // instead of ending without a result.
                        throw new NullPointerException();
                    }
                    Object[] typeAndArtwork = tagHelper.tagger.getTypeAndArtwork(tag);
                    // getTypeAndArtwork returns the MIME type at index 0 and the bytes at index 1.
                    // When it returns null, artwork stays null and no file or toast is produced.
                    mimeType = typeAndArtwork != null ? (String) typeAndArtwork[0] : null;
                    if (typeAndArtwork != null) {
                        artworkBytes = (byte[]) typeAndArtwork[1];
                        artwork = artworkBytes;
                    }
                } else {
                    if (((Mp4Tag) openTagFile).hasTags()) {
                        artwork = ((Mp4Tag) openTagFile).tags;
                    }
                    if (artwork == null) {
                        // An Mp4Tag without tags is reported as a failure in the same way.
                        throw new NullPointerException();
                    }
                    mimeType = ((CmnTag) artwork).getArtworkType();
                    artworkBytes = ((CmnTag) artwork).getArtworkBytes();
                    artwork = artworkBytes;
                }
                // artwork now holds the bytes themselves, so a null byte array ends the export
                // with no file and no toast.
                if (artwork != null) {
                    String extension = MimeTypes.getExtension(mimeType);
                    if (TextUtils.isEmpty(extension)) {
                        // With no known extension for the type, the file falls back to jpg: target
                        // path X with an unmapped type becomes X.jpg.
                        extension = "jpg";
                    }
                    FileInfo createFile = FileOperations
                            .createFile(new StringBuilder().append(targetPath).append(".").append(extension).toString(), 0);
                    StreamUtils.copyStream(new ContentRequest(artworkBytes),
                            createFile.openOutputStream(false), createFile.getProviderType());
                    // The created file's metadata is passed to the media notifier, so the new file
                    // is announced as added.
                    MediaNotifier.notifyAdded(createFile.provider.getItemMetadata(createFile.path));
                    AppUtils.postToast(Integer.valueOf(R.string.done));
                }
            } catch (Throwable e) {
                DebugLog.logErrorTag("EXPORT_ARTWORK", PathUtils.getErrorMessage(e));
                AppUtils.postToast(Integer.valueOf(R.string.failed));
            }
        }
    }
