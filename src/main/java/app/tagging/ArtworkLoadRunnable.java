/*
 * Downloads the artwork named by a TrackInfo and shows it as the cover in an image view through
 * TagHelper.showCover; failures are logged under TAG_HELPER and otherwise dropped.
 */
package app.tagging;

import app.util.DebugLog;
import app.util.PathUtils;

import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.provider.FileOperations;
import com.fenbemex.provider.FileSystemProvider;
import com.fenbemex.widgets.MiImageView;

import java.io.File;

final class ArtworkLoadRunnable implements Runnable {
        private final TagHelper editor;
        private final TrackInfo tagResult;
        private final MiImageView view;

        ArtworkLoadRunnable(TagHelper tagHelper, TrackInfo trackInfo, MiImageView miImageView) {
            this.editor = tagHelper;
            this.tagResult = trackInfo;
            this.view = miImageView;
        }

        public final void run() {
            TagHelper tagHelper = this.editor;
            TrackInfo trackInfo = this.tagResult;
            MiImageView miImageView = this.view;
            try {
                // The size token is swapped before fetching: a URL containing 100x100bb asks for
                // 1200x1200bb instead, and a URL without that token is fetched as given.
                FileInfo fileInfo = FileOperations
                        .getInfo(trackInfo.artworkUrl.replace("100x100bb", "1200x1200bb"), false);
                // The remote file is turned into a local java.io.File, which is wrapped back into
                // a FileInfo for showCover.
                File tmp = fileInfo.toFileWithSuffix(null, null);
                tagHelper.showCover(miImageView, FileSystemProvider.toFileInfo(tmp));
            } catch (Throwable e) {
                DebugLog.logErrorTag("TAG_HELPER", PathUtils.getErrorMessage(e));
            }
        }
    }
