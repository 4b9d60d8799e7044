/*
 * Shows a file's metadata in dialogs, choosing a reader from the file's extension and type.
 * showMetadataFor is the entry point. It takes the first selected file and routes ebooks to
 * showDocumentMetadata, which splits further into fb2, Kindle, epub and pdf. Other kinds go to the
 * file-info, torrent, certificate or image/media paths. Most viewers build label-value lines with
 * values colorized in the TEXT_POPUP_SECONDARY theme color, add them as one text row to an
 * AlertDialog with a copy button, and show it. When the metadata addon is installed with no
 * pending update, epub and pdf data come from it by reflection and appear as editable fields with
 * a save listener.
 */
package com.fenbemex.resources;

import app.epub.EpubParser;
import app.fb2.Fb2Info;
import app.mobi.ByteUtils;
import app.mobi.ExthHeader;
import app.mobi.MobiBook;
import app.mobi.MobiHeader;
import app.mobi.MobiParser;
import app.tagging.TagHelper;
import app.util.AndroidVersion;
import app.util.AppUtils;
import app.util.CommonUtils;
import app.util.DebugLog;
import app.util.FileOpener;
import app.util.HtmlUtils;
import app.util.MimeTypes;
import app.util.PathUtils;
import app.util.StreamUtils;
import app.util.WorkerThread;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.PackageInfo;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cert.reader.CertificateReader;
import com.fenbemex.AppImpl;
import com.fenbemex.activities.BaseActivity;
import com.fenbemex.addons.AddonRegistry;
import com.fenbemex.addons.MetadataAddon;
import com.fenbemex.addons.Reader;
import com.fenbemex.dialog.AlertDialog;
import com.fenbemex.dialog.FormDialog;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.http.RestUtil;
import com.fenbemex.provider.FileSystemProvider;
import com.fenbemex.providers.FileProvider;
import com.fenbemex.test.R;
import com.fenbemex.widgets.MiEditText;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.cert.Certificate;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import torrent.meta.TorrentMeta;

/**
 * Mostly static helpers. showMetadataFor, showDocumentMetadata and showPdfMetadata are instance
 * methods, so callers need an instance. On a wrong pdf password, showPdfMetadata passes that
 * instance to EnterKeyClickListener.
 */
public final class MetadataHelper {
    /**
     * Builds one HTML line of the form "<b>tag: </b>value<br>" for a single tag. It returns an
     * empty string when the text obtained for the tag is empty, so buildExifInfo can concatenate
     * the result for every tag without filtering.
     */
    private static String formatExifTag(android.a.b.a_2 exif, String tag) {
        String text = exif.a(tag);
        if (android.text.TextUtils.isEmpty(text))
            return "";
        String result = "<b>" + tag + ": </b>";

        // Only the listed tags get special formatting. Any other tag falls to the default branch
        // and prints the raw text unchanged.
        switch (tag) {
        case "ShutterSpeedValue":
            // The value from exif.b is used as a power-of-two exponent. For example, 6.0 gives 2^6
            // = 64 and prints "1/64 sec", and 6.32 gives about 79.89, printed as "1/79.9" with one
            // fraction digit.
            double shutter = exif.b("ShutterSpeedValue");
            // A zero or negative value leaves only the bold label on the line. The formatter
            // follows the default locale, so the decimal separator may be a comma.
            if (shutter > 0D) {
                NumberFormat formatter = DecimalFormat.getNumberInstance();
                formatter.setMaximumFractionDigits(1);
                result += ("1/" + formatter.format(Math.pow(2, shutter)) + " sec");
            }
            break;
        case "DateTime":
        case "DateTimeDigitized":
        case "DateTimeOriginal":
            // Only a positive result is formatted. It goes through DateFormat in the default
            // locale and time zone; zero or negative results are logged and leave the label
            // without a value.
            long ts = exif.c(text);
            if (ts > 0) {
                // Formatting failures are swallowed, so the line still appears with its label but
                // no value.
                try {
                    result += DateFormat.getDateTimeInstance().format(ts);
                } catch (Throwable e) {
                }
            } else {
                DebugLog.logErrorTag("META_HELPER", "Failed to format the date");
            }
            break;

        case "Orientation":
            result += exif.a();
            break;
        // The four GPS tags print only their label here. buildExifInfo appends the coordinates as
        // separate Latitude and Longitude lines after the tag loop.
        case "GPSLatitude":
        case "GPSLongitude":
        case "GPSLatitudeRef":
        case "GPSLongitudeRef":
            break;
        default:
            result += text;
            break;
        }

        // Every non-empty result ends with a line break, so consecutive tags render on separate
        // lines.
        return result + "<br>";
    }

    /**
     * A null slot stays null. A non-String slot throws ClassCastException and an index beyond the
     * array throws ArrayIndexOutOfBoundsException. The callers run this inside catch blocks that
     * turn those failures into a "failed" toast.
     */
    private static String stringAt(Object[] epubInfo, int index) {
        Object object = epubInfo[index];
        String result = null;
        if (object != null) {
            result = (String) object;
        }
        return result;
    }

    /**
     * Joins the text of every TextView in the dialog, one per line, skipping the view whose id
     * equals R.string.copy. It then puts the result on the clipboard and posts a confirmation
     * toast. The comparison uses a string resource id as a view id, which is what the lint
     * suppression covers.
     */
    @SuppressLint("ResourceType")
    static void copyTextViews(FormDialog dlg) {
        StringBuilder dataBuilder = new StringBuilder();
        List<TextView> textViews = dlg.getTextViews(new ViewGroup[0]);
        for (TextView textView : textViews) {
            if (textView.getId() != R.string.copy) {
                dataBuilder.append(textView.getText()).append("\n");
            }
        }
        AppUtils.copyToClipboard(dataBuilder.toString());
        AppUtils.postToast(R.string.text_copied);
    }

    /**
     * Adds one "label: value" row with the value colorized. Missing or empty values add nothing.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
    private static void appendMetadataField(FormDialog dialog, MediaMetadataRetriever retriever, int labelTextId,
            int color, int keyCode) {
        String value;
        try {
            // extractMetadata returns null for an absent key, and isEmpty treats null as empty.
            // Any exception is swallowed, so one failing key does not stop the fields after it.
            value = retriever.extractMetadata(keyCode);
            if (!TextUtils.isEmpty(value)) {
                Editable editable = Editable.Factory.getInstance().newEditable("");
                editable.append(ResourceHelper.getText(labelTextId)).append(": ");
                editable.append(AppUtils.colorize(value, color));
                dialog.addTextRow(R.string.metadata, editable, true);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Fallback metadata dialog built from MediaMetadataRetriever. It is used by showMetadata when
     * no addon is installed, or when the addon path throws, for file types 32768 and 65536.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
    private static void showAudioMetadata(final FileInfo file) {
        // MediaMetadataRetriever exists from API 10 onward. On older systems the method returns
        // without showing anything.
        if (!AndroidVersion.atLeastSdk10()) {
            return;
        }

        final FormDialog dialog = new AlertDialog(AppImpl.getCurrentActivity(), ResourceHelper.getText(R.string.metadata), null)
                .setOkVisible(false);
        // Copy is an extra button, and the OK button is hidden, so the dialog only offers copying.
        dialog.addButton(R.string.copy, new CloseDialogListener(dialog));
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // Opens the file read-only through FileSystemProvider. A failure here skips every
            // field and goes to the catch block.
            retriever.setDataSource(FileSystemProvider.openFileDescriptor(file.path, "r").getFileDescriptor());
            int baseColor = Theme.getColorOrBlack("TEXT_POPUP_SECONDARY");
            // The order of these calls fixes the order of rows in the dialog: title, track, disc,
            // album, artist, author, composer, genre, year.
            appendMetadataField(dialog, retriever, R.string.meta_title, baseColor, MediaMetadataRetriever.METADATA_KEY_TITLE);
            appendMetadataField(dialog, retriever, R.string.meta_track, baseColor, MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER);
            appendMetadataField(dialog, retriever, R.string.meta_disc, baseColor, MediaMetadataRetriever.METADATA_KEY_DISC_NUMBER);
            appendMetadataField(dialog, retriever, R.string.meta_album, baseColor, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            appendMetadataField(dialog, retriever, R.string.meta_artist, baseColor, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            appendMetadataField(dialog, retriever, R.string.meta_author_url, baseColor,
                    MediaMetadataRetriever.METADATA_KEY_AUTHOR);
            appendMetadataField(dialog, retriever, R.string.meta_composer, baseColor,
                    MediaMetadataRetriever.METADATA_KEY_COMPOSER);
            appendMetadataField(dialog, retriever, R.string.meta_genre, baseColor,
                    MediaMetadataRetriever.METADATA_KEY_GENRE);
            appendMetadataField(dialog, retriever, R.string.meta_year, baseColor, MediaMetadataRetriever.METADATA_KEY_YEAR);
        } catch (Throwable e) {
            DebugLog.logErrorFormat("META_HELPER", "SYS_TAGS", PathUtils.getErrorMessage(e));
            // Rows added before the failure stay in the dialog. The not-supported text is appended
            // after them and the dialog is still shown.
            dialog.addTextWithArgs(R.string.not_supported, new Object[0]);
        }
        dialog.show();
    }

    /**
     * Shows image or media metadata. With the metadata addon installed, the addon reads the file
     * stream and produces the text, receiving the secondary color. Without it, types 32768 and
     * 65536 go to the retriever dialog and everything else is parsed as EXIF by buildExifInfo.
     */
    public static void showMetadata(final FileInfo file, TagHelper.SelectionListener callback) {
        try {
            Spanned metadata;
            if (AddonRegistry.metadataAddon.isInstalled((PackageInfo) null)) {
                MetadataAddon metadataAddon = new MetadataAddon();
                InputStream inputStream = file.openStream(0L);
                metadata = metadataAddon.getMetadata(inputStream, Theme.getColorOrBlack("TEXT_POPUP_SECONDARY"));
            } else {
                if (file.type == 32768 || file.type == 65536) {
                    showAudioMetadata(file);
                    return;
                }
                metadata = buildExifInfo(file);
            }

            FormDialog dialog = new AlertDialog(AppImpl.getCurrentActivity(), ResourceHelper.getText(R.string.metadata), null);
            // The edit button appears only when file.directory is true and the extension is jpg or
            // jpeg. Wrapping the extension in commas prevents partial matches; for example, "peg"
            // becomes ",peg," and is not found in ",jpg,jpeg,".
            if (file.directory && ",jpg,jpeg,".contains("," + file.extension + ",")) {
                // ExifInfoClickListener receives the dialog, the file and the caller's selection
                // callback.
                dialog.okListener = new ExifInfoClickListener(dialog, file, callback);
                dialog.setOkTextRes(R.string.edit);
            } else {
                dialog.setOkVisible(false);
            }

            // The whole metadata text goes into a single row, so the copy button and the row share
            // one dialog.
            dialog.addButton(R.string.copy, new ExitDialogListener(dialog)).addTextRow(R.string.metadata, metadata,
                    true);
            dialog.show();
        } catch (Throwable e) {
            DebugLog.logErrorFormat("META_HELPER", "META", PathUtils.getErrorMessage(e));
            // On any failure, types 32768 and 65536 retry with the retriever dialog. Other types
            // only get the log entry and no dialog.
            if (file.type == 32768 || file.type == 65536) {
                showAudioMetadata(file);
                return;
            }
        }
    }

    /**
     * Returns a two-element array: title at index 0 and artist at index 1. A slot stays null when
     * the value is empty or absent, when the system is below API 10, or when the retriever fails.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
    public static String[] extractTitleAndArtist(String filePath) {
        String[] result = new String[2];
        try {
            if (!AndroidVersion.atLeastSdk10()) {
                return result;
            }

            MediaMetadataRetriever retriever = null;
            try {
                retriever = new MediaMetadataRetriever();
                // Reads directly from a filesystem path, unlike showAudioMetadata, which goes
                // through a file descriptor from FileSystemProvider.
                retriever.setDataSource(filePath);
                String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                if (!TextUtils.isEmpty(title)) {
                    result[0] = title;
                }
                String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                if (!TextUtils.isEmpty(artist)) {
                    result[1] = artist;
                }
                retriever.release();
            } catch (Throwable e) {
                DebugLog.logErrorException("MetadataRetriever error >>", e);
            } finally {
                // The finally block releases the retriever on the error path too. Errors during
                // release are ignored so they cannot replace the result.
                if (retriever != null) {
                    try {
                        retriever.release();
                    } catch (Throwable e) {
                    }
                }
            }
        } catch (Throwable e) {
            // The outer catch keeps any remaining error from reaching the caller, so partial
            // results are still returned.
            DebugLog.logErrorThrowable("META_HELPER", "EXTRACT_METADATA", e);
        }

        return result;
    }

    /**
     * Reads the whole file into memory, parses certificates from the bytes, and hands them to
     * FileOpener's certificate viewer. Any failure logs the error and shows a "failed" toast
     * instead.
     */
    private static void showCertificates(final FileInfo file) {
        try {
            final InputStream inputStream = file.openStream(0L);
            final byte[] data = StreamUtils.readAllBytes(inputStream, 1024, 0L, true);
            List<Certificate> certs = CertificateReader.read(data);
            FileOpener.showCertificates(AppImpl.getCurrentActivity(), certs, ResourceHelper.getText(R.string.certificate));
        } catch (Throwable e) {
            DebugLog.logErrorTag("META_HELPER", PathUtils.describeError(e));
            AppUtils.postToast(R.string.failed);
        }
    }

    private static void showTorrentInfo(final FileInfo file) {
        String metadata;
        try {
            // Loading or describing the torrent may throw. Either failure shows a toast and
            // returns before any dialog is built.
            TorrentMeta torrentHandler = TorrentMeta.load(file);
            metadata = torrentHandler.describe();
        } catch (Throwable e) {
            AppUtils.postToast(R.string.failed);
            return;
        }

        FormDialog dialog = new AlertDialog(AppImpl.getCurrentActivity(), ResourceHelper.getText(R.string.metadata), null);
        // The copy button comes first, then the description as one row. OK is hidden, so the
        // dialog is read-only.
        dialog.addButton(R.string.copy, new RefreshClickListener(dialog))
                .addTextRow(R.string.metadata, metadata, true).setOkVisible(false);
        dialog.show();
    }

    // =========================================================
    // Kindle/Mobi ebooks
    // =========================================================

    private static void showOfficeMetadata(final FileInfo file) {
        // The encoding code in the header must map to a Charset, or an
        // UnsupportedEncodingException is thrown. That exception, like any other failure in this
        // method, reaches the final catch, which only logs and shows no toast.
        try {
            MobiParser mobiReader = new MobiParser();
            MobiBook mobiBook = mobiReader.parse(file, 2);
            ExthHeader metaRecord = mobiBook.exth;
            Charset charset = MobiHeader.charsetForCode(mobiBook.header.textEncoding);
            if (charset == null) {
                throw new UnsupportedEncodingException("Invalid character encoding " + mobiBook.header.textEncoding);
            }

            // The dialog is created before the EXTH check but only shown on success, so a missing
            // EXTH header just gives the "failed" toast.
            FormDialog dialog = new AlertDialog(AppImpl.getCurrentActivity(), ResourceHelper.getText(R.string.metadata), null);

            if (metaRecord == null) {
                AppUtils.cancelToast();
                AppUtils.postToast(R.string.failed);
                return;
            }

            Editable editable = Editable.Factory.getInstance().newEditable("");
            String title;

            int metaColor = Theme.getColorOrBlack("TEXT_POPUP_SECONDARY");
            editable.append(ResourceHelper.getText(R.string.meta_title)).append(": ");
            MobiHeader header = mobiBook.header;
            FileInfo source = mobiBook.file;
            // The title is not taken from EXTH. It is cut from the header record's bytes at
            // fullNameOffset for fullNameLength bytes and decoded as a zero-terminated string in
            // the book's charset.
            int titleOffset = header.fullNameOffset;
            int titleLength = header.fullNameLength;
            title = ByteUtils.readCString(ByteUtils.copyRange(header.readRecord(source), titleOffset, titleLength),
                    MobiHeader.charsetForCode(header.textEncoding));
            editable.append(AppUtils.colorize(title, metaColor));
            editable.append("\n");

            List<String> bookmeta_subject = metaRecord.getValues(105, charset);
            if (bookmeta_subject.size() > 0) {
                editable.append(ResourceHelper.getText(R.string.meta_subject)).append(": ");
                editable.append(AppUtils.colorize(TextUtils.join(", ", bookmeta_subject), metaColor));
                editable.append("\n");
            }
            List<String> bookmeta_author = metaRecord.getValues(100, charset);
            if (bookmeta_author.size() > 0) {
                editable.append(ResourceHelper.getText(R.string.author)).append(": ");
                editable.append(AppUtils.colorize(TextUtils.join(", ", bookmeta_author), metaColor));
                editable.append("\n");
            }
            List<String> bookmeta_publisher = metaRecord.getValues(101, charset);
            if (bookmeta_publisher.size() > 0) {
                editable.append(ResourceHelper.getText(R.string.meta_publisher)).append(": ");
                editable.append(AppUtils.colorize(TextUtils.join(", ", bookmeta_publisher), metaColor));
                editable.append("\n");
            }
            List<String> bookmeta_copyright = metaRecord.getValues(109, charset);
            if (bookmeta_copyright.size() > 0) {
                editable.append(ResourceHelper.getText(R.string.meta_copyright)).append(": ");
                editable.append(AppUtils.colorize(TextUtils.join(", ", bookmeta_copyright), metaColor));
                editable.append("\n");
            }
            // The language entry's raw bytes are decoded with a null charset rather than the
            // book's charset.
            if (metaRecord.getLanguageEntry() != null) {
                editable.append(ResourceHelper.getText(R.string.settings_localization)).append(": ");
                editable.append(AppUtils.colorize(
                        ByteUtils.readCString(metaRecord.getLanguageEntry().data, (Charset) null), metaColor));
                editable.append("\n");
            }
            // Description is the last line and gets no trailing newline.
            List<String> bookmeta_description = metaRecord.getValues(103, charset);
            if (bookmeta_description.size() > 0) {
                editable.append(ResourceHelper.getText(R.string.descr)).append(": ");
                editable.append(AppUtils.colorize(TextUtils.join(", ", bookmeta_description), metaColor));
            }

            dialog.addButton(R.string.copy, new ClearDialogListener(dialog))
                    .addTextRow(R.string.metadata, editable, true).setOkVisible(false);
            dialog.show();
        } catch (Throwable e) {
            DebugLog.logErrorTag("META_HELPER", "Metadata null!");
        }
    }

    /**
     * Read-only epub metadata from EpubParser. Unlike the Kindle path, there is no catch here, so
     * exceptions from parsing or building the dialog reach the caller.
     */
    private static void showEpubMetadata(final FileInfo file) {
        FormDialog dialog = new AlertDialog(AppImpl.getCurrentActivity(), ResourceHelper.getText(R.string.metadata), null);

        EpubParser.EpubBook epubBook = EpubParser.parse(file, 1);
        if (epubBook == null
                || epubBook.metadata == null) {
            AppUtils.cancelToast();
            AppUtils.postToast(R.string.failed);
            return;
        }

        Editable editable = Editable.Factory.getInstance().newEditable("");
        int metaColor = Theme.getColorOrBlack("TEXT_POPUP_SECONDARY");

        editable.append(ResourceHelper.getText(R.string.meta_title)).append(": ");
        // The title line is always written. When the titles list is empty, the join produces an
        // empty value after the label.
        String title = TextUtils.join(", ", epubBook.metadata.titles);
        editable.append(AppUtils.colorize(title, metaColor));
        editable.append("\n");

        if (epubBook.metadata.subjects.size() > 0) {
            editable.append(ResourceHelper.getText(R.string.meta_subject)).append(": ");
            editable.append(AppUtils.colorize(TextUtils.join(", ", epubBook.metadata.subjects), metaColor));
            editable.append("\n");
        }
        if (epubBook.metadata.authors.size() > 0) {
            editable.append(ResourceHelper.getText(R.string.author)).append(": ");
            editable.append(AppUtils.colorize(TextUtils.join(", ", epubBook.metadata.authors), metaColor));
            editable.append("\n");
        }
        if (epubBook.metadata.publishers.size() > 0) {
            editable.append(ResourceHelper.getText(R.string.meta_publisher)).append(": ");
            editable.append(AppUtils.colorize(TextUtils.join(", ", epubBook.metadata.publishers), metaColor));
            editable.append("\n");
        }

        if (epubBook.metadata.rights.size() > 0) {
            editable.append(ResourceHelper.getText(R.string.meta_copyright)).append(": ");
            editable.append(AppUtils.colorize(TextUtils.join(", ", epubBook.metadata.rights), metaColor));
            editable.append("\n");
        }

        // Language is a single string, not a list, so it is checked with isEmpty rather than by
        // size.
        if (!TextUtils.isEmpty(epubBook.metadata.language)) {
            editable.append(ResourceHelper.getText(R.string.settings_localization)).append(": ");
            editable.append(AppUtils.colorize(epubBook.metadata.language, metaColor));
            editable.append("\n");
        }

        // Description is last and has no trailing newline.
        if (epubBook.metadata.descriptions.size() > 0) {
            editable.append(ResourceHelper.getText(R.string.descr)).append(": ");
            editable.append(AppUtils.colorize(TextUtils.join(", ", epubBook.metadata.descriptions), metaColor));
        }

        dialog.addButton(R.string.copy, new HideDialogListener(dialog)).addTextRow(R.string.metadata, editable, true)
                .setOkVisible(false);
        dialog.show();
    }

    /**
     * Editable epub metadata from the metadata addon. The form's fields are handed to
     * EpubSaveClickListener, which the dialog runs when Save is pressed.
     */
    private static void showEpubViaAddon(final FileInfo file) {
        final FormDialog dialog = new AlertDialog(AppImpl.getCurrentActivity(), ResourceHelper.getText(R.string.metadata), null);
        final MetadataAddon metadataAddon = new MetadataAddon();
        final EpubSaveClickListener listener;
        InputStream inputStream = null;
        try {
            inputStream = file.openStream(0L);
            // Calls the addon's getEPubData by reflection and treats the result as an Object
            // array. Slots 2 to 10 hold title, subject, description, publisher, contributor,
            // author, and the publication, modification and creation dates, all read as strings.
            Object[] epubInfo = (Object[]) metadataAddon.callMethod("getEPubData", new Class<?>[]{InputStream.class}, new Object[]{inputStream});
            // The stream is closed as soon as the addon returns. The finally block closes it again
            // to cover the error path, and closeQuietly tolerates the repeat.
            CommonUtils.closeQuietly(inputStream);

            String title = stringAt(epubInfo, 2);

            String subject = stringAt(epubInfo, 3);

            String description = stringAt(epubInfo, 4);

            String publisher = stringAt(epubInfo, 5);

            String contributor = stringAt(epubInfo, 6);

            String author = stringAt(epubInfo, 7);

            String publicationDate = stringAt(epubInfo, 8);

            String modificationDate = stringAt(epubInfo, 9);

            String creationDate = stringAt(epubInfo, 10);

            // The fields are added in a different order from the array slots. The listener
            // receives them by parameter position, so the two orders must stay in step.
            MiEditText titleField = dialog.addCapitalizedInput(R.string.meta_title, title);
            MiEditText subjectField = dialog.addCapitalizedInput(R.string.meta_subject, subject);
            MiEditText authorField = dialog.addCapitalizedInput(R.string.author, author);
            MiEditText publisherField = dialog.addCapitalizedInput(R.string.meta_publisher, publisher);
            MiEditText contributorField = dialog.addCapitalizedInput(R.string.contributor, contributor);
            MiEditText descriptionField = dialog.addCapitalizedInput(R.string.descr, description);
            MiEditText publicationDateField = dialog.addCapitalizedInput(R.string.punlication_date, publicationDate);
            MiEditText creationDateField = dialog.addCapitalizedInput(R.string.creation_date, creationDate);
            MiEditText modificationDateField = dialog.addCapitalizedInput(R.string.modification_date, modificationDate);

            // The listener gets the original epubInfo array and the addon instance along with
            // every field.
            listener = new EpubSaveClickListener(file, epubInfo, titleField, subjectField, descriptionField, publisherField,
                    contributorField, authorField, publicationDateField, modificationDateField, creationDateField, metadataAddon);

            dialog.okListener = listener;
            // Save replaces OK and Cancel is made visible. Any exception before this point shows
            // the "failed" toast instead of the form.
            dialog.setOkTextRes(R.string.save).setCancelVisible(true).show();
        } catch (Throwable e) {
            DebugLog.logErrorTag("META_HELPER", "Metadata PDF NULL!");
            AppUtils.cancelToast();
            AppUtils.postToast(R.string.failed);
        } finally {
            CommonUtils.closeQuietly(inputStream);
        }
    }

    /**
     * Read-only fb2 metadata showing only title and author, each line added only when its value is
     * non-null. Exceptions are not caught here.
     */
    private static void showFb2Metadata(final FileInfo file) {
        FormDialog dialog = new AlertDialog(AppImpl.getCurrentActivity(), ResourceHelper.getText(R.string.metadata), null);

        // A null parse result means nothing could be read. It produces the "failed" toast and no
        // dialog.
        Fb2Info fb = Fb2Info.parse(file.openStream(0L));
        if (fb == null) {
            AppUtils.cancelToast();
            AppUtils.postToast(R.string.failed);
            return;
        }

        Editable editable = Editable.Factory.getInstance().newEditable("");
        int metaColor = Theme.getColorOrBlack("TEXT_POPUP_SECONDARY");

        if (fb.getTitle() != null) {
            editable.append(ResourceHelper.getText(R.string.meta_title)).append(": ");
            String title = fb.getTitle();
            editable.append(AppUtils.colorize(title, metaColor));
            editable.append("\n");
        }
        // Author is last and gets no trailing newline.
        if (fb.getAuthorName() != null) {
            editable.append(ResourceHelper.getText(R.string.author)).append(": ");
            editable.append(AppUtils.colorize(fb.getAuthorName(), metaColor));
        }
        dialog.addButton(R.string.copy, new ResetDialogListener(dialog))
                .addTextRow(R.string.metadata, editable, true).setOkVisible(false);
        dialog.show();

    }

    /**
     * Routes ebooks by case-insensitive extension. The fb2 and Kindle paths never consult the
     * addon. Epub and pdf use the metadata addon when useAddon is true; otherwise epub uses the
     * built-in parser and pdf needs the pdf addon.
     */
    private void showDocumentMetadata(final FileInfo file) {
        BaseActivity activity = AppImpl.getCurrentActivity();
        // The addon counts as usable only when it is installed and has no pending update. With an
        // update pending, the built-in readers are used.
        final boolean useAddon = (AddonRegistry.metadataAddon.isInstalled((PackageInfo) null)
                && !AddonRegistry.metadataAddon.updateAvailable);

        if ("fb2".equalsIgnoreCase(file.extension)) {
            showFb2Metadata(file);
        } else if (MimeTypes.isKindle(file.extension)) {
            showOfficeMetadata(file);
        } else if ("epub".equalsIgnoreCase(file.extension)) {
            if (useAddon) {
                showEpubViaAddon(file);
                return;
            }

            showEpubMetadata(file);
        } else if ("pdf".equalsIgnoreCase(file.extension)) {
            if (useAddon) {
                // The first attempt passes a null password. showPdfMetadata asks for a key only
                // when the addon reports a wrong password.
                showPdfMetadata(file, null);
                return;
            }

            // Without either addon there is no pdf reader. The user gets the pdf addon's install
            // prompt and no dialog.
            if (!AddonRegistry.pdfAddon.isInstalled((PackageInfo) null)) {
                AddonRegistry.pdfAddon.showInstallPrompt();
                return;
            }

            final Reader pdfReader = new Reader();
            final Uri target;
            File cache = null;
            String[] epubInfo = null;
            try {
                String path = file.path;
                if (!PathUtils.isLocalPath(path)) {
                    // remote files are read through a temporary local copy
                    cache = file.toFileWithSuffix(null, null);
                    path = cache.getPath();
                }

                // The content Uri is built from file info for the local path, which is either the
                // original path or the temporary copy.
                FileInfo info = FileSystemProvider.getFileInfo2(path);
                target = FileProvider.buildUri(info);

                // Any exception while copying, resolving or reading leaves epubInfo null. That
                // null is logged below and no dialog is shown.
                epubInfo = pdfReader.getMetadata(pdfReader.createDocument(activity, file.getMimeType()), target);
            } catch (Throwable e) {
                // metadata stays unavailable
            } finally {
                // Runs on both the success and the failure path. For local files, cache is still
                // null at this point.
                FileSystemProvider.deleteRecursive(cache);
            }

            if (epubInfo == null) {
                DebugLog.logErrorTag("META_HELPER", "Metadata null!");
                return;
            }

            FormDialog dialog = new AlertDialog(activity, ResourceHelper.getText(R.string.metadata), null);
            Editable editable = Editable.Factory.getInstance().newEditable("");
            String title, subject, publisher, author, creationDate, modificationDate;
            int metaColor = Theme.getColorOrBlack("TEXT_POPUP_SECONDARY");
            // The pdf reader's string array is read by position: 0 title, 1 author, 2 subject, 4
            // and 5 publisher candidates, 6 creation date, 7 modification date.
            title = epubInfo[0];
            if (!TextUtils.isEmpty(title)) {
                editable.append(ResourceHelper.getText(R.string.meta_title)).append(": ");
                editable.append(AppUtils.colorize(title, metaColor));
                editable.append("\n");
            }
            author = epubInfo[1];
            if (!TextUtils.isEmpty(author)) {
                editable.append(ResourceHelper.getText(R.string.author)).append(": ");
                editable.append(AppUtils.colorize(author, metaColor));
                editable.append("\n");
            }
            subject = epubInfo[2];
            if (!TextUtils.isEmpty(subject)) {
                editable.append(ResourceHelper.getText(R.string.meta_subject)).append(": ");
                editable.append(AppUtils.colorize(subject, metaColor));
                editable.append("\n");
            }

            // The pattern has 19 characters of output, but the code cuts 21 characters from the
            // raw value before parsing it with RestUtil.parseDate.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
            creationDate = epubInfo[6];
            if (!TextUtils.isEmpty(creationDate)) {
                editable.append(ResourceHelper.getText(R.string.creation_date)).append(": ");
                try {
                    // A value shorter than 21 characters makes substring throw, and the exception
                    // is swallowed. The label was appended before the try, so a failed parse
                    // leaves the label without a value or a line break.
                    long time = RestUtil.parseDate(creationDate.substring(0, 21), sdf);
                    String info1 = ResourceHelper.formatDateTimeFull(time);
                    editable.append(AppUtils.colorize(info1, metaColor));
                    editable.append("\n");
                } catch (Exception e) {
                }
            }

            modificationDate = epubInfo[7];
            if (!TextUtils.isEmpty(modificationDate)) {
                editable.append(ResourceHelper.getText(R.string.modification_date)).append(": ");
                try {
                    long time = RestUtil.parseDate(modificationDate.substring(0, 21), sdf);
                    String info1 = ResourceHelper.formatDateTimeFull(time);
                    editable.append(AppUtils.colorize(info1, metaColor));
                    editable.append("\n");
                } catch (Exception e) {
                }
            }

            // Slot 5 is preferred and slot 4 is the fallback. For example, slot 5 empty with slot
            // 4 "X" shows X, and slot 5 "Y" shows Y whatever slot 4 holds.
            publisher = epubInfo[5];
            if (!TextUtils.isEmpty(publisher) || !TextUtils.isEmpty(epubInfo[4])) {
                editable.append(ResourceHelper.getText(R.string.meta_publisher)).append(": ");
                editable.append(
                        AppUtils.colorize(TextUtils.isEmpty(publisher) ? epubInfo[4] : epubInfo[5], metaColor));
            }

            dialog.addButton(R.string.copy, new CancelDialogListener(dialog))
                    .addTextRow(R.string.metadata, editable, true).setOkVisible(false);
            dialog.show();
        }
    }

    /**
     * Shows the text that PackageHelper.buildInfoText builds for the file's path in a read-only
     * dialog with a copy button.
     */
    private static void showFileInfo(final FileInfo file) {
        final String path = file.path;
        CharSequence metadata = PackageHelper.buildInfoText(AppImpl.getCurrentActivity(), path, true, false);
        FormDialog dialog = new AlertDialog(AppImpl.getCurrentActivity(), ResourceHelper.getText(R.string.metadata), null);
        dialog.addButton(R.string.copy, new DismissDialogListener(dialog))
                .addTextRow(R.string.metadata, metadata, true).setOkVisible(false);
        dialog.show();
    }

    /**
     * Builds HTML from the EXIF data: one line per tag from the tag array, then coordinates, JPEG
     * quality and the thumbnail flag. The result is converted to a Spanned with
     * HtmlUtils.fromHtml.
     */
    private static Spanned buildExifInfo(final FileInfo file) throws java.io.IOException {
        InputStream inputStream = null;
        android.a.b.a_2 exif;

        // The stream is closed in finally even when construction throws. An IOException then
        // propagates to showMetadata, which catches it.
        try {
            inputStream = file.openStream(0L);
            exif = new android.a.b.a_2(inputStream, false);
        } finally {
            CommonUtils.closeQuietly(inputStream);
        }

        StringBuilder metadataBuilder = new StringBuilder();

        // Only the first 150 entries of the returned tag array are formatted. The array must hold
        // at least that many, or the loop throws ArrayIndexOutOfBoundsException.
        String[] exifTags = android.a.b.a_2.d();
        for (int i = 0; i < 150; i++) {
            metadataBuilder.append(formatExifTag(exif, exifTags[i]));
        }
        metadataBuilder.append("<br>");

        // Coordinates are used only when exif.c returns exactly two values.
        double[] latLng = exif.c();
        if (latLng != null && latLng.length == 2) {
            // Coordinates are shown unless both values are zero.
            if (latLng[0] != 0D || latLng[1] != 0D) {
                metadataBuilder.append("<b>Latitude: </b> ").append(String.valueOf(latLng[0])).append("<br>");
                metadataBuilder.append("<b>Longitude: </b> ").append(String.valueOf(latLng[1])).append("<br>");
            }
        }
        // The quality line is added only for positive values of exif.j.
        if (exif.j > 0) {
            metadataBuilder.append("<b>JPEG quality:</b> ").append(exif.j).append("<br>");
        }

        // The thumbnail line is always added, with exif.i printed as it is.
        metadataBuilder.append("<b>Has Thumbnail:</b> ").append(exif.i).append("<br>");
        return HtmlUtils.fromHtml(metadataBuilder.toString());
    }

    /**
     * Entry point for the selection's metadata action. Only the first file of the set decides the
     * route, and an empty set makes iterator().next() throw NoSuchElementException. The whole set
     * is passed on only to EditTagsRunnable.
     */
    public final void showMetadataFor(final Activity activity, final boolean readonly, final Set<FileInfo> selection,
            TagHelper.SelectionListener callback) {
        FileInfo file = selection.iterator().next();
        // When readonly is true, the tag editor runs on a WorkerThread if TagHelper is available;
        // otherwise the tagger addon's install prompt is shown.
        if (readonly) {
            TagHelper tagLib = new TagHelper(callback);
            if (tagLib.isAvailable()) {
                Runnable runnable = new EditTagsRunnable(selection, tagLib, file,
                        activity);
                new WorkerThread(runnable).start();
            } else {
                AddonRegistry.taggerAddon.showInstallPrompt();
            }
        } else if (MimeTypes.isEbook(file.extension)) {
            showDocumentMetadata(file);
        } else if (file.type == 524288) {
            showFileInfo(file);
        } else if ("torrent".equalsIgnoreCase(file.extension)) {
            showTorrentInfo(file);
        } else if ("rsa".equalsIgnoreCase(file.extension)) {
            showCertificates(file);
        } else if (file.type == 32768 || file.type == 65536 || file.type == 16384) {
            showMetadata(file, callback);
        } else {
            AppUtils.postToast(R.string.not_supported);
        }
    }

    /**
     * Editable pdf metadata from the metadata addon, with password may be null. If the addon
     * rejects the password, a key prompt appears instead of the form.
     */
    final void showPdfMetadata(final FileInfo file, final String password) {
        BaseActivity activity = AppImpl.getCurrentActivity();
        FormDialog dialog2 = new AlertDialog(activity, ResourceHelper.getText(R.string.metadata), null);
        final MetadataAddon metadataAddon = new MetadataAddon();
        final SavePdfClickListener listener;
        InputStream inputStream = null;
        try {
            inputStream = file.openStream(0L);
            // getPdfData is called by reflection with the stream and password. Slots 2 to 11 hold
            // creator, subject, creation and modification Calendars, title, description, tool,
            // producer, author and keywords.
            Object[] tags = (Object[]) metadataAddon.callMethod("getPdfData", new Class<?>[]{InputStream.class, String.class},
                    new Object[]{inputStream, password});

            CommonUtils.closeQuietly(inputStream);
            String creator = stringAt(tags, 2);
            String subject = stringAt(tags, 3);
            // The two date slots are cast to Calendar. A non-Calendar value throws
            // ClassCastException and ends in the failure branch.
            Calendar creationDateValue = (tags[4] == null ? null : (Calendar) tags[4]);
            Calendar modificationDateValue = (tags[5] == null ? null : (Calendar) tags[5]);
            String title = stringAt(tags, 6);
            String description = stringAt(tags, 7);
            String tool = stringAt(tags, 8);
            String producer = stringAt(tags, 9);
            String author = stringAt(tags, 10);
            String keywords = stringAt(tags, 11);

            MiEditText titleField = dialog2.addCapitalizedInput(R.string.meta_title, title);
            MiEditText subjectField = dialog2.addCapitalizedInput(R.string.meta_subject, subject);
            MiEditText descriptionField = dialog2.addCapitalizedInput(R.string.descr, description);

			// A missing date becomes an empty field. A present date is shown in the default
			// date-time format.
			String creationDate =  (creationDateValue == null ? ""
					    : ResourceHelper.getDefaultDateTimeFormat().format(
					    		creationDateValue.getTimeInMillis()));

			MiEditText creationDateField = dialog2.addCapitalizedInput(R.string.creation_date,
					creationDate);

			String modificationDate = (modificationDateValue == null ? ""
							: ResourceHelper.getDefaultDateTimeFormat().format(
									modificationDateValue.getTimeInMillis()));

			MiEditText modificationDateField = dialog2.addCapitalizedInput(
					R.string.modification_date, modificationDate);
            MiEditText creatorField = dialog2.addCapitalizedInput(R.string.creator, creator);
            MiEditText toolField = dialog2.addCapitalizedInput(R.string.tool, tool);
            MiEditText producerField = dialog2.addCapitalizedInput(R.string.producer, producer);
            MiEditText authorField = dialog2.addCapitalizedInput(R.string.author, author);
            MiEditText keywordsField = dialog2.addCapitalizedInput(R.string.keywords, keywords);

            // SavePdfClickListener receives the original tags array, every field and the addon
            // instance.
            listener = new SavePdfClickListener(file, tags, creatorField, subjectField,
                    creationDateField, modificationDateField, titleField, descriptionField,
                    toolField, producerField, authorField, keywordsField, metadataAddon);
            dialog2.okListener = listener;
            dialog2.setOkTextRes(R.string.save).setCancelVisible(true).show();
        } catch (Throwable e) {
            // A wrong password is recognized only by the text of e.toString(). For example,
            // "SomeException: password is incorrect" opens the key prompt, while any other message
            // gets the "failed" toast.
            if (e.toString().endsWith("password is incorrect")) {
                FormDialog dialog = new AlertDialog(activity, ResourceHelper.getText(R.string.encrypted), null);
                // With dismissOnOk false, the prompt stays open after OK, leaving
                // EnterKeyClickListener to decide when it closes.
                dialog.dismissOnOk = false;
                // The key field is a password-type text input limited to 200 characters.
                dialog.addLengthLimitedInput(R.string.enter_key, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, 200, true);
                // The listener gets this helper, the activity, the prompt and the file.
                dialog.okListener = new EnterKeyClickListener(this, activity, dialog, file);
                // Cancel uses the shared DisableOnClickListener.disabler.
                dialog.cancelListener = DisableOnClickListener.disabler;
                dialog.show();
            } else {
                DebugLog.logErrorTag("META_HELPER", "Metadata PDF NULL! > " + PathUtils.getErrorMessage(e));
                AppUtils.cancelToast();
                AppUtils.postToast(R.string.failed);
            }
        } finally {
            // Closes the stream on every path. On success it was already closed after the addon
            // call, and closeQuietly tolerates the repeat.
            CommonUtils.closeQuietly(inputStream);
        }
    }
}
