/*
 * Click handler that drops the pending cover. It dismisses the browse dialog, clears the cover
 * bitmap and source file in the shared tagInfo, and raises forceWrite. It then blanks the image
 * view found from the clicked view under the media_image id.
 */
package app.tagging;

import android.view.View;
import android.widget.ImageView;

import com.fenbemex.dialog.BrowseDialog;
import com.fenbemex.dialog.FormDialog;
import com.fenbemex.test.R;

final class ClearCoverListener implements View.OnClickListener {
        private final TagHelper editor;
        private final BrowseDialog dialog;
        private final View view;

        ClearCoverListener(TagHelper tagHelper, BrowseDialog browseDialog, View view) {
            this.editor = tagHelper;
            this.dialog = browseDialog;
            this.view = view;
        }

        public final void onClick(View v) {
            TagHelper tagHelper = this.editor;
            BrowseDialog browseDialog = this.dialog;
            browseDialog.dismiss();
            // hasCover is left as it was; only cover, forceWrite and sourceFile change.
            tagHelper.tagInfo.cover = null;
            tagHelper.tagInfo.forceWrite = true;
            tagHelper.tagInfo.sourceFile = null;
            ((ImageView) FormDialog.findViewFromGrandparent(view, R.string.media_image))
                    .setImageBitmap(null);
        }
    }
