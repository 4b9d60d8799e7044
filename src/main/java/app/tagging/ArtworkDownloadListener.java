/*
 * Click handler that dismisses the browse dialog and then exports the track's embedded artwork on
 * a new thread. It passes the track's parent path as the base name for the output file.
 */
package app.tagging;

import android.view.View;

import com.fenbemex.dialog.BrowseDialog;
import com.fenbemex.fileinfo.FileInfo;

final class ArtworkDownloadListener implements View.OnClickListener {
        private final TagHelper editor;
        private final BrowseDialog dialog;
        private final FileInfo track;

        ArtworkDownloadListener(TagHelper tagHelper, BrowseDialog browseDialog, FileInfo fileInfo) {
            this.editor = tagHelper;
            this.dialog = browseDialog;
            this.track = fileInfo;
        }

        public final void onClick(View view) {
            TagHelper tagHelper = this.editor;
            BrowseDialog browseDialog = this.dialog;
            FileInfo fileInfo = this.track;
            browseDialog.dismiss();
            // The export opens the tag file and writes a new file, so it runs on its own thread
            // instead of the UI thread that delivers the click.
            new Thread(
                    new ExportArtworkRunnable(tagHelper, fileInfo.getParentPath(), fileInfo))
                            .start();
        }
    }
