/*
 * Fills a tag form from a scan result. Each edit text whose id matches a tag field gets that
 * field's value from the chosen TrackInfo. The track's artwork is then loaded on a worker thread
 * into the form's image view. Scan status and errors are shown as messages in the scanner dialog
 * itself.
 */
package app.tagging;

import app.util.WorkerThread;

import android.widget.EditText;

import com.fenbemex.dialog.FormDialog;
import com.fenbemex.dialog.ListItem;
import com.fenbemex.dialog.ScannerDialog;
import com.fenbemex.test.R;
import com.fenbemex.widgets.MiImageView;

final class TagHelper$2 implements ScannerDialog.ScanListener {
    final TagHelper helper;
    final FormDialog form;
    final MiImageView view;

    TagHelper$2(TagHelper helper, FormDialog form, MiImageView view) {
        this.helper = helper;
        this.form = form;
        this.view = view;
    }

    @Override
    public final void onScanFinished(ScannerDialog dialog) {
        // An empty message clears any status text once the scan has finished.
        dialog.showMessage("");
    }

    @Override
    public final void onResultFound(ScannerDialog dialog, ListItem item, int index) {
        // The item must carry a TrackInfo in data slot 0; any other type makes this cast throw.
        TrackInfo trackInfo = (TrackInfo) item.getData(0);
        TagHelper tagHelper = this.helper;
        FormDialog form = this.form;
        MiImageView imageView = this.view;

        for (EditText editText : form.getEditTexts()) {
            String value;
            // Edit text ids are compared with string resource ids, one per tag field. Texts with
            // any other id hit continue, which moves on to the next edit text rather than leaving
            // the loop.
            int id = editText.getId();

            switch (id) {
                case R.string.meta_album:
                    value = trackInfo.album;
                    break;
                case R.string.meta_album_artist:
                    value = trackInfo.albumArtist;
                    break;
                case R.string.meta_artist:
                    value = trackInfo.artist;
                    break;
                case R.string.meta_disc:
                    value = trackInfo.discNumber;
                    break;
                case R.string.meta_genre:
                    value = trackInfo.genre;
                    break;
                case R.string.meta_lyrics:
                    value = trackInfo.lyrics;
                    break;
                case R.string.meta_title:
                    value = trackInfo.title;
                    break;
                case R.string.meta_track:
                    value = trackInfo.trackNumber;
                    break;
                case R.string.meta_year:
                    value = trackInfo.year;
                    break;
                default:
                    continue;
            }
            editText.setText(value);
        }

        // With no image view, the fields are still filled but no artwork is fetched.
        if (imageView != null) {
            imageView.setChecked(true);
            new WorkerThread(new ArtworkLoadRunnable(tagHelper, trackInfo, imageView)).start();
        }
    }

    @Override
    public final void onScanError(ScannerDialog dialog, String error) {
        dialog.showMessage(error);
    }
}
