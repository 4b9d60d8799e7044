/*
 * Builds and shows the tag-editing form for one media file when run. It first makes the given
 * TagInfo the helper's current tagInfo, then derives format flags from the file extension and the
 * tag container. Those flags decide which rows are added to an AlertDialog: an artwork button and
 * a read-only info block at the top, a search button, text and number inputs filled from tagInfo,
 * and extras for Matroska and MP4 files. The same helper, dialog and initial value set are shared
 * by the search listener and the save listener, which is installed as okListener before the dialog
 * is shown.
 */
package com.fenbemex.resources;

import app.tagging.ArtworkMenuListener;
import app.tagging.CheckBoxLinker;
import app.tagging.ClearFieldsListener;
import app.tagging.NoOpDismissListener;
import app.tagging.SaveTagsListener;
import app.tagging.TagEditListener;
import app.tagging.TagHelper;
import app.taglib.Mp4Tag;
import app.util.AppUtils;
import app.util.DebugLog;
import app.util.IntentUtils;
import app.util.MimeTypes;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.fenbemex.AppImpl;
import com.fenbemex.dialog.AlertDialog;
import com.fenbemex.dialog.FormDialog;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.test.R;
import com.fenbemex.widgets.MiImageView;

import java.util.Set;

final class EditTagRunnable implements Runnable {
    private final TagHelper helper;
    private final Activity activity;
    /**
     * May be null; a null tag object drops the info block, adds a media placeholder instead of the
     * media button row, and adds the remove checkboxes at the end.
     */
    private final Object tag;
    private final TagHelper.TagInfo tagInfo;
    /**
     * Passed unchanged to TagEditListener and SaveTagsListener; run() never reads its contents.
     */
    private final Set tagSet;
    private final FileInfo file;

    EditTagRunnable(TagHelper helper, Activity activity, Object tag, TagHelper.TagInfo tagInfo, Set tagSet, FileInfo file) {
        this.helper = helper;
        this.activity = activity;
        this.tag = tag;
        this.tagInfo = tagInfo;
        this.tagSet = tagSet;
        this.file = file;
    }

    @Override
    public final void run() {
        TagHelper tagPlugin = helper;
        Activity activity = this.activity;
        Object tagContainer = tag;
        TagHelper.TagInfo tagInfo = this.tagInfo;
        Set tagInitialValues = this.tagSet;
        FileInfo file = this.file;

        DebugLog.logDebugTag("TAG_HELPER", "EditTag > " + file.path);

        // Set before any field is built, because every value below is read back through
        // tagPlugin.tagInfo rather than the local tagInfo.
        tagPlugin.tagInfo = tagInfo;

        // True only for a container that passes isValidTarget and that the tagger reports as
        // video; it gates the video info lines and the season and episode row.
        boolean hasTagData = TagHelper.isValidTarget(tagContainer) && tagPlugin.tagger.isVideo(tagContainer);
        String fileExtension = file.extension;
        // isMatroska comes from MimeTypes and only affects the artwork button; isMatroska2, an
        // exact case-insensitive "mkv" match, gates the director, writer and extract-data
        // controls.
        boolean isMatroska = MimeTypes.isMatroska(fileExtension);
        boolean isMatroska2 = fileExtension.equalsIgnoreCase("mkv");
        boolean isMp4Container = MimeTypes.isMp4Container(fileExtension);
        boolean isWmv = fileExtension.equalsIgnoreCase("wmv");
        // Checked together with Mp4Tag for the iTunes block; the match ignores case, so "M4A"
        // counts.
        boolean isMp4OrM4a = fileExtension.equalsIgnoreCase("mp4") || fileExtension.equalsIgnoreCase("m4a");

        // Width is the minimum dialog width plus two size10 units, and the OK button is labelled
        // save.
        FormDialog tagFormDialog = new AlertDialog(AppImpl.getCurrentActivity(), ResourceHelper.getText(R.string.edit_tag), null, SizeUtils.minDialogWidth + (SizeUtils.size10 * 2)).setOkTextRes(R.string.save);
        tagFormDialog.dismissOnOk = false;
        // Opens the top row for the artwork button and info text; widgets join it until
        // rowContainer is reset to null.
        tagFormDialog.addRow(0);
        MiImageView artworkPreview = null;
        // Artwork is offered unless the file is video in a container that none of the MP4,
        // Matroska and WMV checks match; an audio file always gets it, while such a video leaves
        // artworkPreview null for TagEditListener and the remove-covers checkbox.
        if (!hasTagData || isMp4Container || isMatroska || isWmv) {
            // Square preview, 27 size5 units on each side.
            int artSize = SizeUtils.size5 * 27;
            // The cover is converted to a Drawable only when present; otherwise the button gets a
            // null image.
            artworkPreview = tagFormDialog.addImageButton(R.string.media_image, new ColorDrawable(-16777216), tagPlugin.tagInfo.cover != null ? IntentUtils.toDrawable(tagPlugin.tagInfo.cover) : null, artSize, artSize, new ArtworkMenuListener(tagPlugin, activity, file));
            artworkPreview.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }

        if (tagContainer != null) {
            Editable.Factory factory = Editable.Factory.getInstance();
            Editable formattedInfo = factory.newEditable("");
            int highlightColor = Theme.getColorOrBlack("TEXT_POPUP_SECONDARY");

            // Header line: the upper-cased extension, then a blank line before the audio line.
            formattedInfo.append(AppUtils.formatLabel(fileExtension.toUpperCase(), "",
                    highlightColor)).append("\n").append("\n");

            String audioLabel = ResourceHelper.getText(R.string.media_audio) + ": ";
            // Audio line: the subtitle, then each non-empty part after two spaces; when
            // variableBitrate is set and averageBitrate is non-empty, "VBR" plus the average
            // replaces the plain bitrate. Example: subtitle "AAC", sample rate "44100 Hz", bitrate
            // "128 kbps", channel mode "Stereo" and no format give "AAC  44100 Hz  128 kbps
            // Stereo".
            String audioData = tagPlugin.tagInfo.subtitle
                    + (TextUtils.isEmpty(tagPlugin.tagInfo.sampleRate) ? "" : "  " + tagPlugin.tagInfo.sampleRate)
                    + (tagPlugin.tagInfo.variableBitrate && !TextUtils.isEmpty(tagPlugin.tagInfo.averageBitrate)
                    ? "  " + "VBR " + tagPlugin.tagInfo.averageBitrate
                    : (TextUtils.isEmpty(tagPlugin.tagInfo.bitrate) ? "" : "  " + tagPlugin.tagInfo.bitrate))
                    + (TextUtils.isEmpty(tagPlugin.tagInfo.format) ? "" : "  " + tagPlugin.tagInfo.format)
                    + (TextUtils.isEmpty(tagPlugin.tagInfo.channelMode) ? "" : "  " + tagPlugin.tagInfo.channelMode);

            formattedInfo.append(AppUtils.formatLabel(audioLabel, audioData, highlightColor,
                    SizeUtils.mediumTextSize));

            // Video lines appear only for video containers and only when language, or resolution
            // for the second line, is non-empty; the resolution line uses a single-space label.
            if (hasTagData && !TextUtils.isEmpty(tagPlugin.tagInfo.language)) {
                formattedInfo.append("\n").append(AppUtils.formatLabel(ResourceHelper.getText(R.string.media_video) + ": ",
                        tagPlugin.tagInfo.language + (TextUtils.isEmpty(tagPlugin.tagInfo.frameRate) ? "" : "  " + tagPlugin.tagInfo.frameRate), highlightColor, SizeUtils.mediumTextSize));
            }
            if (hasTagData && !TextUtils.isEmpty(tagPlugin.tagInfo.resolution)) {
                formattedInfo.append("\n").append(AppUtils.formatLabel(" ",
                        tagPlugin.tagInfo.resolution
                                + (TextUtils.isEmpty(tagPlugin.tagInfo.profile) ? "" : "  " + tagPlugin.tagInfo.profile),
                        highlightColor, SizeUtils.mediumTextSize));
            }

            // The length line is always added, even when duration is empty.
            formattedInfo.append("\n").append(AppUtils.formatLabel(ResourceHelper.getText(R.string.meta_length) + ": ",
                    tagPlugin.tagInfo.duration, highlightColor, SizeUtils.mediumTextSize));

            tagFormDialog.addTextWithWidth(R.string.data, formattedInfo, true, -2);
        }

        // Ends the top row and starts one holding the description button and the search button.
        tagFormDialog.rowContainer = null;
        tagFormDialog.addRow(0);
        int descRowHeight = SizeUtils.size10;
        // Height size10 and width fifteen times that.
        tagFormDialog.addButtonWithIcon(R.string.descr, null, null, true, descRowHeight, descRowHeight * 15);
        // Search gets the helper, the initial values, this dialog and the artwork preview, which
        // may be null.
        tagFormDialog.addButtonWithLayout(R.string.search, ResourceHelper.getString2(R.string.search, ""), new TagEditListener(tagPlugin, tagInitialValues, tagFormDialog, artworkPreview), null, null, 0, SizeUtils.size10, 5, SizeUtils.size10 * 10);
        tagFormDialog.rowContainer = null;

        tagFormDialog.addLimitedTextInput(R.string.meta_title, "" + ResourceHelper.getText(R.string.meta_title),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES,
                tagPlugin.tagInfo.title);

        tagFormDialog.addLimitedTextInput(R.string.meta_artist, "" + ResourceHelper.getText(R.string.meta_artist),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS,
                tagPlugin.tagInfo.artist);

        // A stored comment of exactly "0" is shown as an empty field.
        tagFormDialog.addInputWithType(R.string.meta_comment,
                InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE,
                "0".equals(tagPlugin.tagInfo.comment) ? "" : tagPlugin.tagInfo.comment, -1, -1, false);

        tagFormDialog.addInput(R.string.meta_lyrics,
                InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE,
                tagPlugin.tagInfo.lyrics);

        // With a container the media button sits in its own row; without one only a placeholder
        // for that label is added.
        if (tagContainer != null) {
            tagFormDialog.addRow(0);
            int buttonRowHeight = SizeUtils.size10;
            tagFormDialog.addButtonWithIcon(R.string.media, null, null, true, buttonRowHeight, buttonRowHeight * 15);
            tagFormDialog.rowContainer = null;
        } else {
            tagFormDialog.addButtonPlaceholder(R.string.media);
        }

        tagFormDialog.addInput(R.string.meta_album,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS,
                tagPlugin.tagInfo.album);

        tagFormDialog.addInput(R.string.meta_album_artist,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS,
                tagPlugin.tagInfo.albumArtist);

        // Year, limited to 4 characters, shares a row with genre until rowContainer is cleared.
        tagFormDialog.addRow(0);
        tagFormDialog.addLimitedNumberInput(R.string.meta_year, tagPlugin.tagInfo.year, 4, SizeUtils.size10 * 9);

        String genreValue = tagPlugin.tagInfo.genre;

        tagFormDialog.addTextInputFull(R.string.meta_genre, ResourceHelper.getText(R.string.meta_genre), true, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, genreValue, null, null, -1, -1, false, -1, null, false, false);

        tagFormDialog.rowContainer = null;

        // Season and episode, limited to 2 and 3 characters, appear for video containers except
        // WMV.
        if (hasTagData && !isWmv) {
            tagFormDialog.addRow(0);
            tagFormDialog.addLimitedNumberInput(R.string.meta_season, tagPlugin.tagInfo.season, 2, SizeUtils.size10 * 7);
            tagFormDialog.addLimitedNumberInput(R.string.meta_episode, tagPlugin.tagInfo.episode, 3, SizeUtils.size10 * 7);
            tagFormDialog.rowContainer = null;
        }

        // Disc and track always share one row, limited to 4 and 6 characters.
        tagFormDialog.addRow(0);
        tagFormDialog.addLimitedNumberInput(R.string.meta_disc, tagPlugin.tagInfo.disc, 4, SizeUtils.size10 * 7);
        tagFormDialog.addLimitedNumberInput(R.string.meta_track, tagPlugin.tagInfo.track, 6, SizeUtils.size10 * 7);
        tagFormDialog.rowContainer = null;

        tagFormDialog.addButtonPlaceholder(R.string.origin);

        // Director and writer inputs exist only for "mkv"; the director input is filled from
        // tagInfo.url.
        if (isMatroska2) {
            tagFormDialog.addInput(R.string.meta_director,
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS,
                    tagPlugin.tagInfo.url);

            tagFormDialog.addInput(R.string.meta_writer,
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS,
                    tagPlugin.tagInfo.writer);
        }

        tagFormDialog.addInput(R.string.meta_composer,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS,
                tagPlugin.tagInfo.composer);

        tagFormDialog.addInput(R.string.meta_encoder,
                InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_CLASS_TEXT,
                tagPlugin.tagInfo.encodedBy);

        tagFormDialog.addInput(R.string.meta_publisher,
                InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_CLASS_TEXT,
                tagPlugin.tagInfo.publisher);

        tagFormDialog.addInput(R.string.meta_copyright,
                InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_CLASS_TEXT,
                tagPlugin.tagInfo.copyright);

        // The iTunes block needs a non-empty trackTotal or bpm and either an Mp4Tag container or
        // an mp4 or m4a extension; each input inside is added only when its own value is
        // non-empty, so an m4a file with only bpm gets the header and the SMPB input.
        if ((!TextUtils.isEmpty(tagPlugin.tagInfo.trackTotal) || !TextUtils.isEmpty(tagPlugin.tagInfo.bpm))
                && (tagContainer instanceof Mp4Tag || isMp4OrM4a)) {
            tagFormDialog.addButtonPlaceholder(R.string.meta_itunes);
            if (!TextUtils.isEmpty(tagPlugin.tagInfo.trackTotal)) {
                // NORM is filled from trackTotal, and SMPB below from bpm.
                tagFormDialog.addTextInputWithWrap(R.id.meta_itunes_norm, "NORM", true, InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE, tagPlugin.tagInfo.trackTotal, null, null, -1, -1, false, true, null);
            }
            if (!TextUtils.isEmpty(tagPlugin.tagInfo.bpm)) {
                tagFormDialog.addTextInputWithWrap(R.id.meta_itunes_smpb, "SMPB", true, InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE, tagPlugin.tagInfo.bpm, null, null, -1, -1, false, true, null);
            }
        }
        if (tagContainer instanceof Mp4Tag) {
            // A null artworkData is replaced in the shared tagInfo with an empty string before it
            // fills the custom tag input.
            if (tagPlugin.tagInfo.artworkData == null) tagPlugin.tagInfo.artworkData = "";
            tagFormDialog.addInput(R.string.meta_custom_tag, InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE, tagPlugin.tagInfo.artworkData);
        }
        String clearTagsButtonText = ResourceHelper.getText(R.string.clear);
        ClearFieldsListener clearFieldsListener = new ClearFieldsListener(tagFormDialog);
        int clearButtonPadding = SizeUtils.size5;
        // Clear button with size5 padding, handled by a ClearFieldsListener bound to this dialog.
        tagFormDialog.addButtonWithLayout(R.string.clear, clearTagsButtonText, clearFieldsListener, null, null, clearButtonPadding, clearButtonPadding, 3, -1);
        tagFormDialog.addCheckBoxWithListener(R.string.meta_auto_rename, (CompoundButton.OnCheckedChangeListener) null);

        // The extract checkbox needs both the "mkv" extension and tagger support for this
        // container.
        if (isMatroska2 && tagPlugin.tagger.supportsExtract(tagContainer)) {
            tagFormDialog.addCheckBoxWithListener(R.string.extract_data, (CompoundButton.OnCheckedChangeListener) null);
        }

        // Only without a container: remove-all is linked to the remove-covers checkbox, which
        // exists only when artwork is offered, so CheckBoxLinker may receive null.
        if (tagContainer == null) {
            CheckBox removeArtworkCheckbox = null;
            if (artworkPreview != null) {
                removeArtworkCheckbox = tagFormDialog.addCheckBoxFromRes(R.string.meta_remove_covers);
            }
            tagFormDialog.addCheckBoxWithListener(R.string.remove_all, new CheckBoxLinker(removeArtworkCheckbox));
        }
        tagFormDialog.setOnDismissListener(NoOpDismissListener.NO_OP);
        // Save gets the same dialog and initial value set as search, so both listeners work on one
        // form.
        tagFormDialog.okListener = new SaveTagsListener(tagPlugin, file, activity, tagFormDialog, tagInitialValues);
        // Outside touches do not cancel the dialog, and the cancel button is made visible before
        // showing.
        tagFormDialog.setCanceledOnTouchOutside(false);
        tagFormDialog.setCancelVisible(true).show();

    }
}
