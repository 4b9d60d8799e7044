/*
 * Handles the tag editor's save click. It copies each form field into the shared TagHelper.tagInfo
 * by view id and reads four option checkboxes. It then takes a CPU wake lock and starts a
 * SaveTagsTask in a progress dialog over the current activity; SaveTagsTask releases that lock
 * when it finishes. Finally it marks the form to dismiss on OK and reports the set to the editor's
 * listener.
 */
package app.tagging;

import app.util.AppUtils;
import app.util.WakeLocks;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.fenbemex.AppImpl;
import com.fenbemex.ProgressDialogHelper;
import com.fenbemex.activities.BaseActivity;
import com.fenbemex.dialog.FormDialog;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.test.R;

import java.util.Set;

public final class SaveTagsListener implements View.OnClickListener {
    private final TagHelper editor;
    private final FileInfo track;
    private final Activity activity;
    private final FormDialog dialog;
    private final Set tracks;

    public SaveTagsListener(TagHelper tagHelper, FileInfo fileInfo, Activity activity,
            FormDialog formDialog, Set set) {
        this.editor = tagHelper;
        this.track = fileInfo;
        this.activity = activity;
        this.dialog = formDialog;
        this.tracks = set;
    }

    public final void onClick(View view) {
        TagHelper tagHelper = this.editor;
        FileInfo fileInfo = this.track;
        FormDialog formDialog = this.dialog;
        Set set = this.tracks;
        // Saving proceeds only when the clicked track's directory flag is set. Otherwise any
        // current toast is cancelled, not_supported is shown, and tagInfo is left unchanged.
        if (!fileInfo.directory) {
            AppUtils.cancelToast();
            AppUtils.showToast(activity, Integer.valueOf(R.string.not_supported));
            return;
        }
        // Every text is copied verbatim, so a field left empty stores "" in tagInfo instead of
        // keeping the old value.
        for (EditText editText : formDialog.getEditTexts()) {
            String value = editText.getText().toString();
            // The view id picks the field. Some ids map to differently named fields:
            // meta_itunes_norm to trackTotal, meta_itunes_smpb to bpm, meta_custom_tag to
            // artworkData and meta_director to customTag3.
            switch (editText.getId()) {
                case R.id.meta_itunes_norm:
                    tagHelper.tagInfo.trackTotal = value;
                    continue;
                case R.id.meta_itunes_smpb:
                    tagHelper.tagInfo.bpm = value;
                    continue;
                case R.string.meta_album:
                    tagHelper.tagInfo.album = value;
                    continue;
                case R.string.meta_album_artist:
                    tagHelper.tagInfo.albumArtist = value;
                    continue;
                case R.string.meta_artist:
                    tagHelper.tagInfo.artist = value;
                    continue;
                case R.string.meta_author_url:
                    tagHelper.tagInfo.url = value;
                    continue;
                case R.string.meta_comment:
                    tagHelper.tagInfo.comment = value;
                    continue;
                case R.string.meta_composer:
                    tagHelper.tagInfo.composer = value;
                    continue;
                case R.string.meta_copyright:
                    tagHelper.tagInfo.copyright = value;
                    continue;
                case R.string.meta_custom_tag:
                    tagHelper.tagInfo.artworkData = value;
                    continue;
                case R.string.meta_director:
                    tagHelper.tagInfo.customTag3 = value;
                    continue;
                case R.string.meta_disc:
                    tagHelper.tagInfo.disc = value;
                    continue;
                case R.string.meta_encoder:
                    tagHelper.tagInfo.encodedBy = value;
                    continue;
                case R.string.meta_episode:
                    tagHelper.tagInfo.episode = value;
                    continue;
                case R.string.meta_genre:
                    tagHelper.tagInfo.genre = value;
                    continue;
                case R.string.meta_lyrics:
                    tagHelper.tagInfo.lyrics = value;
                    continue;
                case R.string.meta_publisher:
                    tagHelper.tagInfo.publisher = value;
                    continue;
                case R.string.meta_season:
                    tagHelper.tagInfo.season = value;
                    continue;
                case R.string.meta_title:
                    tagHelper.tagInfo.title = value;
                    continue;
                case R.string.meta_track:
                    tagHelper.tagInfo.track = value;
                    continue;
                case R.string.meta_writer:
                    tagHelper.tagInfo.writer = value;
                    continue;
                case R.string.meta_year:
                    tagHelper.tagInfo.year = value;
                    continue;
                // Texts with an id not listed above are ignored.
                default:
                    continue;
            }
        }
        // A checkbox that cannot be found counts as unchecked, for this and the three lookups
        // below.
        CheckBox checkBox = (CheckBox) FormDialog.findViewFromGrandparent(view, R.string.extract_data);
        boolean extractData = checkBox != null && checkBox.isChecked();
        CheckBox checkBox2 = (CheckBox) FormDialog.findViewFromGrandparent(view,
                R.string.meta_auto_rename);
        boolean autoRename = checkBox2 != null && checkBox2.isChecked();
        CheckBox checkBox3 = (CheckBox) FormDialog.findViewFromGrandparent(view,
                R.string.meta_remove_covers);
        boolean removeCovers = checkBox3 != null && checkBox3.isChecked();
        CheckBox checkBox4 = (CheckBox) FormDialog.findViewFromGrandparent(view,
                R.string.remove_all);
        boolean removeAll = checkBox4 != null && checkBox4.isChecked();
        // Remove all overrides the form: tagInfo is passed as null, which makes SaveTagsTask clear
        // each file's tags instead of applying the fields just copied.
        TagHelper.TagInfo tagInfo = removeAll ? null : tagHelper.tagInfo;
        // Covers are stripped when either box is checked; remove all checked with remove covers
        // unchecked still gives true.
        boolean stripCovers = removeAll || removeCovers;
        // The lock is acquired here and released in SaveTagsTask's finally block, so it stays held
        // for the whole save after this click returns.
        WakeLocks.acquireCpuLock("TAG_HELPER");
        // The dialog and the task use the app's current activity, not the activity stored in this
        // listener; the stored one serves only the not_supported toast.
        BaseActivity currentActivity = AppImpl.getCurrentActivity();
        ProgressDialogHelper.showProgressDialog(currentActivity, true, true,
                new SaveTagsTask(tagHelper, set, tagInfo, extractData, stripCovers, autoRename,
                        currentActivity));
        formDialog.dismissOnOk = true;
        // The listener gets the whole set right after the save is handed to the progress dialog.
        tagHelper.listener.onSelected(set);
    }
}
