/*
 * Applies a finished bitmap load as the editor's pending cover. When the load result is non-null,
 * the bitmap goes into the shared TagHelper.tagInfo with hasCover set and the track as its source
 * file. The same result is then shown in the image view, which is unchecked. A null result changes
 * neither the tag info nor the view.
 */
package app.tagging;

import android.graphics.Bitmap;

import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.image.loader.LoadResult;
import com.fenbemex.widgets.MiImageView;

final class ArtworkApplyRunnable implements Runnable {
        private final TagHelper editor;
        private final LoadResult bitmap;
        private final FileInfo track;
        private final MiImageView view;

        ArtworkApplyRunnable(TagHelper tagHelper, LoadResult<Bitmap> result,
                FileInfo fileInfo, MiImageView miImageView) {
            this.editor = tagHelper;
            this.bitmap = result;
            this.track = fileInfo;
            this.view = miImageView;
        }

        public final void run() {
            TagHelper tagHelper = this.editor;
            LoadResult result = this.bitmap;
            FileInfo fileInfo = this.track;
            MiImageView miImageView = this.view;
            if (result != null) {
                tagHelper.tagInfo.cover = (Bitmap) result.getResult();
                tagHelper.tagInfo.hasCover = true;
                tagHelper.tagInfo.sourceFile = fileInfo;
                miImageView.setImageBitmap((Bitmap) result.getResult());
                miImageView.setChecked(false);
            }
        }
    }
