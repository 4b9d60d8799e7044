/*
 * Handles a file picked in a browse dialog while tags are being edited: it marks the form's image
 * view, starts an artwork worker for the picked file and closes the dialog.
 */
package app.tagging;

import app.util.AppUtils;
import app.util.WorkerThread;

import android.view.View;

import com.fenbemex.dialog.BrowseDialog;
import com.fenbemex.dialog.FormDialog;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.test.R;
import com.fenbemex.widgets.MiImageView;

import java.util.Set;

final class TagHelper$1 implements BrowseDialog.SelectionListener {
    final TagHelper helper;
    final View view;
    final BrowseDialog dialog;

    TagHelper$1(TagHelper helper, View view, BrowseDialog dialog) {
        this.helper = helper;
        this.view = view;
        this.dialog = dialog;
    }

    @Override
    public final void onItemSelected(FileInfo file) {
        try {
            // The image view is looked up by its string resource id, starting from the grandparent
            // of the given view. If no such view exists, only the dialog is dismissed. Any error
            // shows a failure toast instead.
            MiImageView imageView = (MiImageView) FormDialog.findViewFromGrandparent(view, R.string.media_image);
            if (imageView != null) {
                imageView.setChecked(true);
                new WorkerThread(new ArtworkCallbackRunnable(this, imageView, file)).start();
            }
            dialog.dismiss();
        } catch (Throwable th) {
            AppUtils.postToast(Integer.valueOf(R.string.failed));
        }
    }

    @Override
    public final void onSelectionConfirmed(Set<FileInfo> files) {}
}
