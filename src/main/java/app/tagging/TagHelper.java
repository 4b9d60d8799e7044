/*
 * Reads, edits and writes audio tags through one of two back ends: an optional tagger add-on
 * reached by reflective method calls, or a built-in Mp4Tag used when the add-on is absent.
 * openTagFile picks the back end and returns an opaque target. readTagInfo turns a target into a
 * flat TagInfo, applyTagInfo merges a TagInfo back into the target, and writeTags commits it to
 * storage. writeTags can also rename the file from its tags and refresh the cached cover and the
 * media store. isValidTarget is the test each of these methods uses to choose its path, so all
 * calls for one file must pass the target openTagFile returned for it.
 */
package app.tagging;

import app.taglib.CmnTag;
import app.taglib.EventListener;
import app.taglib.Frame;
import app.taglib.LineBreaker;
import app.taglib.Mp4Tag;
import app.taglib.OtherTag;
import app.taglib.Popularity;
import app.taglib.ReadException;
import app.taglib.TagException;
import app.taglib.TagSource;
import app.charset.Charsets;
import app.util.AppUtils;
import app.util.CommonUtils;
import app.util.DebugLog;
import app.util.ImageUtils;
import app.util.PathUtils;
import app.util.StreamUtils;

import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.fenbemex.AppImpl;
import com.fenbemex.MediaNotifier;
import com.fenbemex.ProgressListener;
import com.fenbemex.addons.AddonRegistry;
import com.fenbemex.addons.Tagger;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.image.ImageDecoder;
import com.fenbemex.thumbcache.ThumbnailLoader;
import com.fenbemex.image.loader.LoadResult;
import com.fenbemex.imaging.decode.DecodeMode;
import com.fenbemex.resources.MediaStoreHelper;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.resources.Theme;
import com.fenbemex.test.R;
import com.fenbemex.widgets.MiImageView;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public final class TagHelper
{
	   public interface SelectionListener {
        void onSelected(Set<FileInfo> files);
    }
	   public final Handler handler = AppImpl.getHandler();
	    /**
	     * The info currently being edited. TagHelper$3 fills its cover fields and then hands it to
	     * applyTagInfo with reset set, so it must hold a full set of values by the time a cover
	     * load finishes.
	     */
	    public TagInfo tagInfo;
	    /**
	     * Null when the add-on isn't installed. In that case openTagFile only ever returns an
	     * Mp4Tag, so the tagger calls guarded by isValidTarget are not reached for its targets.
	     */
	    public final Tagger tagger;
	    final SelectionListener listener;

	    public TagHelper(SelectionListener listener) {
	        this.listener = listener;
	        // isInstalled is asked with a null PackageInfo. When it returns false, every file is
	        // handled through Mp4Tag.
	        tagger = AddonRegistry.taggerAddon.isInstalled((PackageInfo) null) ? new Tagger() : null;
	    }
	    /**
	     * Format-neutral copy of one file's tags and stream properties. A string field is null
	     * when it is unknown. In the Mp4Tag path of applyTagInfo, a null field leaves the tag
	     * untouched, while an empty string clears it only when reset is true. Stream fields such
	     * as bitrate, duration and resolution are only read, never written back.
	     */
	    public static final class TagInfo
	    {
	        public String lyrics;
	        public String trackTotal;
	        public String bpm;
	        public String artworkData;
	        public String season;
	        public String episode;
	        public String customTag3;
	        public String writer;
	        public Bitmap cover;
	        /**
	         * Set when the image in sourceFile should become the new artwork. In the Mp4Tag path
	         * it has no effect when artwork is being cleared.
	         */
	        boolean hasCover;
	        /**
	         * Only matters together with reset: the two combined make applyTagInfo clear the
	         * existing artwork.
	         */
	        boolean forceWrite;
	        /**
	         * Image file whose bytes and mime type become the new artwork when hasCover is set.
	         * The tagger path receives it wrapped in a FileInfoListener.
	         */
	        FileInfo sourceFile;
	        public boolean variableBitrate;
	        public String channelMode;
	        public String sampleRate;
	        public String bitrate;
	        public String averageBitrate;
	        public String profile;
	        public String frameRate;
	        public String duration;
	        public String subtitle;
	        public String format;
	        public String language;
	        public String resolution;
	        public String title;
	        public String artist;
	        public String albumArtist;
	        public String album;
	        public String genre;
	        public String comment;
	        public String year;
	        public String composer;
	        public String publisher;
	        public String url;
	        public String encodedBy;
	        public String copyright;
	        public String track;
	        public String disc;
	    }
	    /**
	     * Maps the add-on's channel-mode code to a localized label: 0 stereo, 1 joint stereo, 2
	     * dual mono, 3 mono. Any other code, negatives included, yields an empty string.
	     */
	    public static String channelModeName(int mode) {
	        int textRes;

	        switch (mode) {
	            case 0:
	                textRes = R.string.meta_stereo;
	                break;
	            case 1:
	                textRes = R.string.meta_joint_stereo;
	                break;
	            case 2:
	                textRes = R.string.meta_dual_mono;
	                break;
	            case 3:
	                textRes = R.string.meta_mono;
	                break;
	            default:
	                return "";
	        }

	        return ResourceHelper.getText(textRes);
	    }
	    /**
	     * Strips bracketed parts and separators from a title and returns an empty string for null.
	     * The bracket patterns are greedy, so "A (x) B (y)" loses everything from the first '(' to
	     * the last ')', leaving "A ". "ft." is removed before dots become spaces; otherwise it
	     * would no longer match. Matches are case-sensitive and not limited to whole words. The
	     * result isn't trimmed: "Love_Song (Remix)" becomes "Love_Song ", then "Love Song ",
	     * trailing space kept.
	     */
	    static String sanitizeTitle(String title) {
	        if (title == null) {
	            return "";
	        }

	        // Remove all text within parentheses
	        title = title.replaceAll("\\(.*\\)", "");
	        // Remove all text within square brackets
	        title = title.replaceAll("\\[.*\\]", "");
	        // Replace "ft." with space
	        title = title.replaceAll("ft\\.", " ");
	        // Replace "feat" with space
	        title = title.replaceAll("feat", " ");
	        // Replace "." with space
	        title = title.replaceAll("\\.", " ");
	        // Replace "_" with space
	        title = title.replaceAll("_", " ");
	        // Replace "-" with space
	        title = title.replaceAll("-", " ");
	        // Replace multiple spaces with a single space
	        title = title.replaceAll("\\s+", " ");

	        return title;
	    }
	    /**
	     * Refreshes the cached cover of a file after its tags change. The cache entry for the file
	     * id is released first, even when no bitmap is given. A null bitmap or a null crop result
	     * stops the method after that release.
	     */
	    private static void saveCover(FileInfo file, Bitmap bitmap) {
	        long id = file.getId();
	        AppImpl.entryCache.releaseEntry(id);

	        if (bitmap == null) return;

	        LoadResult<Bitmap> result = ImageUtils.wrapCropped(bitmap);
	        if (result == null) return;

	        // The cropped bitmap is cached under the id as a string key. The same key is used next
	        // to find its cache file, whose path is given to the media store as the album art for
	        // file.path.
	        ThumbnailLoader.withLargeCache(result, String.valueOf(id), false);

	        File cacheFile = ImageDecoder.getInstance().getCacheFile(String.valueOf(id));
	        MediaStoreHelper.updateAlbumArtPath(file.path, cacheFile.getPath());
	    }
	    /**
	     * False for null and for Mp4Tag, true for any other object. Every method here uses this
	     * test to choose between the add-on path and the Mp4Tag path.
	     */
	    public static boolean isValidTarget(Object target) {
	        return target != null && !(target instanceof Mp4Tag);
	    }
	    /**
	     * Uses the add-on's reader when it is installed, otherwise an Mp4Tag spanning the whole
	     * file length. The returned object is the target that all the other methods take.
	     */
	    public final Object openTagFile(FileInfo file) throws IOException, NoSuchMethodException, ReadException, TagException {
	        return isAvailable() ? tagger.readTag(file) : new Mp4Tag(file, file.length());
	    }

	    /**
	     * Mp4Tag targets convert themselves into a TagInfo. For add-on targets, stream properties
	     * come from a reflective getInfo array and tag text from getValues, both read by fixed
	     * index.
	     */
	    public final TagInfo readTagInfo(final Object target, boolean loadArtwork) {
	        if (!isValidTarget(target)) {
	            return ((Mp4Tag) target).toTagInfo(loadArtwork);
	        }

	        final TagInfo info = new TagInfo();

	        try {
	            // Get audio info
	            Object[] audioInfo = (Object[]) tagger.callMethod(
	                "getInfo",
	                new Class<?>[]{Object.class},
	                new Object[]{target}
	            );

	            // Parse audio info
	            info.variableBitrate = (Boolean) audioInfo[0];
	            info.channelMode = channelModeName((Integer) audioInfo[1]);
	            // A rate of 44100 gives "44100Hz"; zero or a negative rate shows "-".
	            info.sampleRate = (Integer) audioInfo[2] > 0 ? Integer.toString((Integer) audioInfo[2]) + "Hz" : "-";

	            // Parse bitrate - handle different types
	            if (audioInfo[3] instanceof Double && (Double) audioInfo[3] > 0) {
	                // Reached only for a positive Double. Long and Integer values are tried below;
	                // a zero, negative or otherwise typed value leaves bitrate null.
	                double bitrate = (Double) audioInfo[3];
	                // Rounds to the nearest whole number, so 127.6 becomes "128kb/s".
	                info.bitrate = Math.round(Double.parseDouble(Double.toString(bitrate))) + "kb/s";
	            } else if (audioInfo[3] instanceof Long && (Long) audioInfo[3] > 0) {
	                info.bitrate = Long.toString((Long) audioInfo[3]) + "kb/s";
	            } else if (audioInfo[3] instanceof Integer && (Integer) audioInfo[3] > 0) {
	                info.bitrate = Integer.toString((Integer) audioInfo[3]) + "kb/s";
	            }

	            // Parse duration
	            info.duration = ResourceHelper.formatDateWithPattern((Long) audioInfo[4], "HH:mm:ss");

	            // Parse optional fields
	            if (audioInfo.length > 5 && audioInfo[5] != null) info.subtitle = "" + audioInfo[5];
	            // Entries past index 4 are optional. Each is read only when the array is long
	            // enough and the entry is non-null, so a shorter array leaves those fields null.
	            if (audioInfo.length > 6 && audioInfo[6] != null) info.format = "" + audioInfo[6];
	            // The frame rate must be a positive Integer: 25 gives "25fps".
	            if (audioInfo.length > 7 && audioInfo[7] != null && (Integer) audioInfo[7] > 0) {
	                info.frameRate = audioInfo[7] + "fps";
	            }
	            if (audioInfo.length > 8 && audioInfo[8] != null) info.language = "" + audioInfo[8];
	            if (audioInfo.length > 9 && audioInfo[9] != null) info.resolution = "" + audioInfo[9];
	            // An average bitrate whose text is "-1" is skipped; 320 gives "[320] kb/s".
	            if (audioInfo.length > 10 && audioInfo[10] != null && !("" + audioInfo[10]).equals("-1")) {
	                info.averageBitrate = "[" + audioInfo[10] + "] kb/s";
	            }

	            // Read tags
	            Object tag = tagger.callMethod("getTagOrCreateDefault",
	                new Class<?>[]{Object.class}, new Object[]{target});
	            // values must have at least 17 entries, indices 0 to 16; entries 17 to 21 are read
	            // only when present. applyTagInfo and the renaming in writeTags rely on the same
	            // index layout.
	            String[] values = tagger.getValues(tag);

	            // Parse tag values
	            info.title = values[0];
	            info.comment = values[1];
	            info.artist = values[2];
	            info.albumArtist = values[3];
	            info.album = values[4];
	            info.genre = values[5];
	            info.year = values[6];
	            info.composer = values[7];
	            info.publisher = values[8];
	            info.url = values[9];
	            info.encodedBy = values[10];
	            info.copyright = values[11];
	            info.track = values[12];
	            info.lyrics = values[13];
	            info.trackTotal = values[14];
	            info.bpm = values[15];
	            info.artworkData = values[16];
	            if (values.length > 17) info.disc = values[17];
	            if (values.length > 18) info.season = values[18];
	            if (values.length > 19) info.episode = values[19];
	            if (values.length > 20) info.customTag3 = values[20];
	            if (values.length > 21) info.writer = values[21];

	            // Load artwork if requested
	            if (loadArtwork) {
	                // The add-on supplies the path. The artwork is decoded center-cropped at one
	                // and a half thumbnail sizes, so a thumbSize of 96 gives 144.
	                String path = (String) tagger.callMethod("getPath",
	                    new Class<?>[]{Object.class}, new Object[]{target});
	                LoadResult<Bitmap> result = ImageUtils.loadArtwork(
	                    target,
	                    path,
	                    Theme.thumbSize * 3 / 2,
	                    DecodeMode.CENTER_CROP
	                );
	                // A failed artwork load leaves cover null instead of throwing.
	                info.cover = result != null ? result.get() : null;
	            }

	        } catch (Throwable th) {
	            // Any failure is logged and shown as a long toast. The info is still returned with
	            // whatever fields were set before the failure, so callers must accept null fields.
	            String error = PathUtils.getErrorMessage(th);
	            DebugLog.logErrorTag("GET_TAGS", error);
	            AppUtils.postToast(error, Toast.LENGTH_LONG);
	        }

	        return info;
	    }
	    /**
	     * Commits an edited target to storage and refreshes the caches. The add-on path commits in
	     * place, then can rename the file and unpack embedded data. The Mp4Tag path writes a new
	     * file, deletes the source and renames the new file into its place. In both paths the
	     * artwork bitmap, if given, becomes the cached cover of the final file. Exceptions from
	     * the commit and from the file operations reach the caller.
	     */
	    final void writeTags(FileInfo sourceFile, Object target, boolean renameFile,
	                        boolean extractAssets, Bitmap artwork) throws Exception {

	        if (isValidTarget(target)) {
	            // Handle tagger-based write
	            tagger.callMethod("commit", new Class<?>[]{Object.class}, new Object[]{target});
	            // taggedFile is the file as reloaded after the commit. If the reload yields null,
	            // nothing after this step runs.
	            FileInfo taggedFile = sourceFile.reload();

	            if (taggedFile != null) {
	                if (renameFile) {
	                    // Get tag from tagger
	                    Object fileTag = tagger.getTag(target);

	                    // The tag is fetched again after the commit, so the new name is built from
	                    // the values just written.
	                    if (fileTag != null) {
	                        String[] values = tagger.getValues(fileTag);
	                        String title = values[0]; // Title

	                        // Without a title, the file keeps its name. Otherwise the name is
	                        // built inside out. With title "Song", track "3", artist "Ann" and
	                        // album "Best", it becomes "<t> - Song", then "Ann <t> - Song", then
	                        // "Best - Ann <t> - Song", where <t> is the formatTwoDigits form of 3.
	                        if (!TextUtils.isEmpty(title)) {
	                            String track = values[12]; // Track
	                            String artist = values[2]; // Artist
	                            String album = values[4]; // Album

	                            // Format track number if available
	                            if (!TextUtils.isEmpty(track)) {
	                                int trackNum = CommonUtils.parseInt(track);
	                                // When parseInt gives 0 or less, the track text is used as
	                                // written.
	                                String trackStr = trackNum > 0 ? AppUtils.formatTwoDigits(trackNum) : track;
	                                title = trackStr + " - " + title;
	                            }

	                            // Add artist if available
	                            if (!TextUtils.isEmpty(artist)) {
	                                title = artist + " " + title;
	                            }

	                            // Add album if available
	                            if (!TextUtils.isEmpty(album)) {
	                                title = album + " - " + title;
	                            }

	                            // Sanitize the filename
	                            title = AppUtils.sanitizeName(title);

	                            // Rename file if different from current name
	                            if (!title.equals(sourceFile.getName())) {
	                                String newName = AppUtils.joinPath(
	                                    sourceFile.getParentPath(),
	                                    title + "." + sourceFile.extension
	                                );

	                                // The joined path goes through the provider's makeUniquePath
	                                // with a counter starting at 1. Only the last name part of the
	                                // result is passed to rename.
	                                newName = sourceFile.provider.makeUniquePath(
	                                    newName,
	                                    null,
	                                    new AtomicInteger(1),
	                                    false
	                                );
	                                newName = PathUtils.getFileName(newName);

	                                FileInfo renamed = sourceFile.provider.rename(taggedFile, newName);
	                                // On success, the old entry's cache is released and the old
	                                // file is reported as removed before taggedFile switches over.
	                                // The cover and notices below then apply to the new name; a
	                                // null result keeps the old one.
	                                if (renamed != null) {
	                                    AppImpl.entryCache.releaseEntry(taggedFile.getId());
	                                    MediaNotifier.notifyAddedOrRemoved(taggedFile, false);
	                                    taggedFile = renamed;
	                                }
	                            }
	                        }
	                    }
	                }

	                // Runs whether or not a rename happened. saveCover always releases the cached
	                // entry and stores the artwork only when it is non-null.
	                saveCover(taggedFile, artwork);
	                MediaNotifier.notifyAdded(taggedFile);

	                // Embedded data goes into a folder beside the file named after it plus
	                // "-data": for a file named X, the folder is "X-data".
	                if (extractAssets) {
	                    String dataPath = AppUtils.joinPath(
	                        taggedFile.getParentPath(),
	                        taggedFile.getName() + "-data"
	                    );

	                    // Creation errors are ignored. Whether extraction runs depends only on the
	                    // getFile lookup below.
	                    try {
	                        taggedFile.provider.createFolder(dataPath, (ProgressListener) null);
	                    } catch (Throwable th) {
	                        // Ignore
	                    }

	                    FileInfo dataFolder = taggedFile.provider.getFile(dataPath);

	                    if (dataFolder != null) {
	                        try {
	                            // Extraction failures are ignored, so the data folder may be left
	                            // partly filled or empty.
	                            tagger.callMethod("extractData",
	                                new Class<?>[]{Object.class, String.class, String.class},
	                                new Object[]{target, dataPath, taggedFile.getName()});
	                        } catch (Throwable th) {
	                            // Ignore
	                        }
	                    } else {
	                        DebugLog.logDebugTag("TAG_HELPER", "Folder doesn't exist! > " + dataPath);
	                    }

	                    MediaNotifier.notifyAdded(dataFolder);
	                }
	            }
	        } else {
	            // Handle write without the tagger add-on
	            Mp4Tag tag = (Mp4Tag) target;
	            // The new entry is written in the source's folder under the current time in
	            // milliseconds. The source stays in place until this write has returned an entry.
	            FileInfo outputFile = tag.createEntry(
	                sourceFile.getParentPath() + "/" + System.currentTimeMillis()
	            );

	            if (outputFile != null) {
	                // Defaults to the original path, so the new file takes the source's name
	                // unless a title-based name is chosen below.
	                String fileName = sourceFile.path;

	                // Everything after this step depends on the source being deleted; if deletion
	                // fails, the method does nothing more.
	                if (sourceFile.delete()) {
	                    AppImpl.entryCache.releaseEntry(sourceFile.getId());
	                    MediaNotifier.notifyAddedOrRemoved(sourceFile, false);

	                    // Builds the name the same way as the add-on path, but from the Mp4Tag's
	                    // current tags.
	                    if (renameFile && tag.hasTags()) {
	                        CmnTag mp4Tags = tag.tags;
	                        String title = mp4Tags.getTitle();

	                        if (!TextUtils.isEmpty(title)) {
	                            String track = mp4Tags.getTrack();

	                            // Format track number if available
	                            if (!TextUtils.isEmpty(track)) {
	                                int trackNum = CommonUtils.parseInt(track);
	                                String trackStr = trackNum > 0 ? AppUtils.formatTwoDigits(trackNum) : track;
	                                title = trackStr + " - " + title;
	                            }

	                            // Add artist if available
	                            String artist = mp4Tags.getArtist();
	                            if (!TextUtils.isEmpty(artist)) {
	                                title = artist + " " + title;
	                            }

	                            // Add album if available
	                            String album = mp4Tags.getAlbum();
	                            if (!TextUtils.isEmpty(album)) {
	                                title = album + " - " + title;
	                            }

	                            title = AppUtils.sanitizeName(title);

	                            if (!title.equals(sourceFile.getName())) {
	                                String newName = AppUtils.joinPath(
	                                    sourceFile.getParentPath(),
	                                    title + "." + sourceFile.extension
	                                );
	                                // Unlike the add-on path, the full unique path is kept here.
	                                // Only its last name part is used in the rename below.
	                                fileName = sourceFile.provider.makeUniquePath(
	                                    newName,
	                                    null,
	                                    new AtomicInteger(1),
	                                    false
	                                );
	                            }
	                        }
	                    }

	                    // Renames the timestamp-named output either to the source's original name
	                    // or to the title-based one.
	                    FileInfo finalFile = sourceFile.provider.rename(
	                        outputFile,
	                        PathUtils.getFileName(fileName)
	                    );

	                    // If the rename fails, outputFile keeps its timestamp name, and the cover
	                    // and media notice below use that name.
	                    if (finalFile != null) {
	                        AppImpl.entryCache.releaseEntry(outputFile.getId());
	                        MediaNotifier.notifyAddedOrRemoved(outputFile, false);
	                        outputFile = finalFile;
	                    }

	                    saveCover(outputFile, artwork);
	                    MediaNotifier.notifyAdded(outputFile);
	                }
	            }
	        }
	    }
	    /**
	     * Decodes an image file into a square center-cropped bitmap of one and a half thumbnail
	     * sizes and hands it to ArtworkApplyRunnable. The runnable is posted to the image view, so
	     * the view is updated on the UI thread. A null view or file does nothing.
	     */
	    final void showCover(MiImageView imageView, FileInfo file) {
	        if (imageView == null || file == null) {
	            return;
	        }

	        int size = Theme.thumbSize * 3 / 2;
	        LoadResult<Bitmap> result = ImageUtils.decodeStream(
	            false,
	            file.openStream(0L),
	            null,
	            size,
	            size,
	            DecodeMode.CENTER_CROP,
	            1
	        );

	        imageView.post(
	            new ArtworkApplyRunnable(this, result, file, imageView)
	        );
	    }
	    /**
	     * Merges a TagInfo into a target without touching the file; writeTags does the writing.
	     * Fields are packed into a 40-slot array using the index layout readTagInfo reads, and
	     * slots past 21 stay null. The add-on path hands that array and the flags to setTagValues.
	     * The Mp4Tag path rebuilds the tag set itself. A null info changes nothing.
	     */
	    final void applyTagInfo(Object target, TagInfo info, boolean reset, boolean removeArtwork)
	            throws UnsupportedEncodingException, NoSuchMethodException {
	        if (info == null) {
	            return;
	        }

	        boolean isTagger = isValidTarget(target);

	        // Slot order must match the add-on's getValues layout, for example 0 title, 2 artist,
	        // 12 track and 16 artwork data.
	        String[] values = new String[40];
	        values[0] = info.title;
	        values[1] = info.comment;
	        values[2] = info.artist;
	        values[3] = info.albumArtist;
	        values[4] = info.album;
	        values[5] = info.genre;
	        values[6] = info.year;
	        values[7] = info.composer;
	        values[8] = info.publisher;
	        values[9] = info.url;
	        values[10] = info.encodedBy;
	        values[11] = info.copyright;
	        values[12] = info.track;
	        values[13] = info.lyrics;
	        values[14] = info.trackTotal;
	        values[15] = info.bpm;
	        values[16] = info.artworkData;
	        values[17] = info.disc;
	        values[18] = info.season;
	        values[19] = info.episode;
	        values[20] = info.customTag3;
	        values[21] = info.writer;

	        if (isTagger) {
	            // Handle tagger-based save
	            boolean clearArtwork = reset && info.forceWrite || removeArtwork;

	            // setTagValues gets the reset flag, the artwork-clearing flag and hasCover, with
	            // sourceFile wrapped in a FileInfoListener.
	            tagger.callMethod(
	                "setTagValues",
	                new Class<?>[]{
	                    Object.class,
	                    String[].class,
	                    Object.class,
	                    boolean.class,
	                    boolean.class,
	                    boolean.class
	                },
	                new Object[]{
	                    target,
	                    values,
	                    tagger.new FileInfoListener(info.sourceFile),
	                    reset,
	                    clearArtwork,
	                    info.hasCover
	                }
	            );
	        } else {
	            // Handle save without the tagger add-on
	            Mp4Tag tag = (Mp4Tag) target;
	            // Here sourceFile is the image used as new artwork when hasCover is set.
	            FileInfo coverFile = info.sourceFile;
	            // Read as (reset && forceWrite) || removeArtwork: removeArtwork alone clears the
	            // artwork, while forceWrite only counts during a reset.
	            boolean clearArtwork = reset && info.forceWrite || removeArtwork;
	            boolean hasCover = info.hasCover;

	            // The tags to carry over come from the tag's parsed tags if it has any; otherwise
	            // from a TagSource, copying only its eight basic fields; otherwise from an empty
	            // set.
	            CmnTag sourceTags;
	            if (tag.hasTags()) {
	                sourceTags = tag.tags;
	            } else if (tag.hasSource()) {
	                TagSource source = tag.source;
	                sourceTags = new EventListener();
	                sourceTags.setTitle(source.getTitle());
	                sourceTags.setComment(source.getComment());
	                sourceTags.setArtist(source.getArtist());
	                sourceTags.setAlbum(source.getAlbum());
	                sourceTags.setGenre(source.getGenre());
	                sourceTags.setYear(source.getYear());
	                sourceTags.setTrack(source.getTrack());
	                sourceTags.setDisc(source.getDisc());
	            } else {
	                sourceTags = new EventListener();
	            }

	            // A tagType of 0 is taken from the source tags. The type then selects the class of
	            // the rebuilt set; 3 and any unlisted type both use EventListener.
	            if (tag.tagType == 0) {
	                tag.tagType = sourceTags.getTagType();
	            }

	            CmnTag newTags;
	            switch (tag.tagType) {
	                case 2:
	                    newTags = new LineBreaker();
	                    break;
	                case 3:
	                    newTags = new EventListener();
	                    break;
	                case 4:
	                    newTags = new OtherTag();
	                    break;
	                default:
	                    newTags = new EventListener();
	            }

	            // Copy existing tags
	            byte[] artwork = sourceTags.getArtworkBytes();
	            // Every non-empty field of the old tags is copied first, so fields the TagInfo
	            // leaves null survive the rebuild.
	            if (artwork != null && artwork.length > 0) {
	                newTags.setArtwork(artwork, sourceTags.getArtworkType());
	            }

	            String value;
	            if (!TextUtils.isEmpty(value = sourceTags.getTitle())) {
	                newTags.setTitle(value);
	            }
	            if (!TextUtils.isEmpty(value = sourceTags.getComment())) {
	                newTags.setComment(value);
	            }
	            if (!TextUtils.isEmpty(value = sourceTags.getArtist())) {
	                newTags.setArtist(value);
	            }
	            if (!TextUtils.isEmpty(value = sourceTags.getAlbumArtist())) {
	                newTags.setAlbumArtist(value);
	            }
	            if (!TextUtils.isEmpty(value = sourceTags.getAlbum())) {
	                newTags.setAlbum(value);
	            }
	            if (!TextUtils.isEmpty(value = sourceTags.getGenre())) {
	                newTags.setGenre(value);
	            }
	            if (!TextUtils.isEmpty(value = sourceTags.getYear())) {
	                newTags.setYear(value);
	            }
	            if (!TextUtils.isEmpty(value = sourceTags.getComposer())) {
	                newTags.setComposer(value);
	            }
	            if (!TextUtils.isEmpty(value = sourceTags.getPublisher())) {
	                newTags.setPublisher(value);
	            }
	            if (!TextUtils.isEmpty(value = sourceTags.getUrl())) {
	                newTags.setUrl(value);
	            }
	            if (!TextUtils.isEmpty(value = sourceTags.getEncodedBy())) {
	                newTags.setEncodedBy(value);
	            }
	            if (!TextUtils.isEmpty(value = sourceTags.getCopyright())) {
	                newTags.setCopyright(value);
	            }
	            if (!TextUtils.isEmpty(value = sourceTags.getTrack())) {
	                newTags.setTrack(value);
	            }
	            if (!TextUtils.isEmpty(value = sourceTags.getDisc())) {
	                newTags.setDisc(value);
	            }
	            if (!TextUtils.isEmpty(value = sourceTags.getLyrics())) {
	                newTags.setLyrics(value);
	            }

	            newTags.setArtwork(sourceTags.getArtworkBytes(), sourceTags.getArtworkType());

	            // Frames and popularities are copied only when their lists are non-empty.
	            ArrayList<Frame> frames = sourceTags.getFrames();
	            if (frames != null && frames.size() > 0) {
	                newTags.setFrames(frames);
	            }

	            ArrayList<Popularity> popularities = sourceTags.getPopularities();
	            if (popularities != null && popularities.size() > 0) {
	                newTags.setPopularities(popularities);
	            }

	            // Compilation and rating are copied as they are, without an emptiness check.
	            newTags.setCompilation(sourceTags.getCompilation());
	            newTags.setRating(sourceTags.getRating());

	            if (!TextUtils.isEmpty(value = sourceTags.getGrouping())) {
	                newTags.setGrouping(value);
	            }
	            if (!TextUtils.isEmpty(value = sourceTags.getTrackTotal())) {
	                newTags.setTrackTotal(value);
	            }
	            if (!TextUtils.isEmpty(value = sourceTags.getBpm())) {
	                newTags.setBpm(value);
	            }

	            // Update tags with new values
	            if (!TextUtils.isEmpty(values[0]) || values[0] != null && reset) {
	                // Each field's block is entered for a non-empty value, which replaces the
	                // field, or for an empty value with reset, which removes its frame. A null
	                // value, or an empty one without reset, keeps the copied value. So title ""
	                // with reset drops the title frame, while title null leaves it. isId3v2()
	                // selects the three-letter frame id, otherwise the four-letter one.
	                if (values[0].length() == 0) {
	                    newTags.removeFrame(newTags.isId3v2() ? "TT2" : "TIT2");
	                } else {
	                    newTags.setTitle(values[0]);
	                }
	            }

	            if (!TextUtils.isEmpty(values[1]) || values[1] != null && reset) {
	                if (values[1].length() == 0) {
	                    newTags.removeFrame(newTags.isId3v2() ? "COM" : "COMM");
	                } else {
	                    newTags.setComment(values[1]);
	                }
	            }

	            if (!TextUtils.isEmpty(values[2]) || values[2] != null && reset) {
	                if (values[2].length() == 0) {
	                    newTags.removeFrame(newTags.isId3v2() ? "TP1" : "TPE1");
	                } else {
	                    newTags.setArtist(values[2]);
	                }
	            }

	            if (!TextUtils.isEmpty(values[3]) || values[3] != null && reset) {
	                if (values[3].length() == 0) {
	                    newTags.removeFrame(newTags.isId3v2() ? "TP2" : "TPE2");
	                } else {
	                    newTags.setAlbumArtist(values[3]);
	                }
	            }

	            if (!TextUtils.isEmpty(values[4]) || values[4] != null && reset) {
	                if (values[4].length() == 0) {
	                    newTags.removeFrame(newTags.isId3v2() ? "TAL" : "TALB");
	                } else {
	                    newTags.setAlbum(values[4]);
	                }
	            }

	            if (!TextUtils.isEmpty(values[5]) || values[5] != null && reset) {
	                if (values[5].length() == 0) {
	                    newTags.removeFrame(newTags.isId3v2() ? "TCO" : "TCON");
	                } else {
	                    newTags.setGenre(values[5]);
	                }
	            }

	            if (!TextUtils.isEmpty(values[6]) || values[6] != null && reset) {
	                if (values[6].length() == 0) {
	                    newTags.removeFrame(newTags.isId3v2() ? "TYE" : "TYER");
	                } else {
	                    newTags.setYear(values[6]);
	                }
	            }

	            if (!TextUtils.isEmpty(values[7]) || values[7] != null && reset) {
	                if (values[7].length() == 0) {
	                    newTags.removeFrame(newTags.isId3v2() ? "TCM" : "TCOM");
	                } else {
	                    newTags.setComposer(values[7]);
	                }
	            }

	            if (!TextUtils.isEmpty(values[8]) || values[8] != null && reset) {
	                if (values[8].length() == 0) {
	                    newTags.removeFrame(newTags.isId3v2() ? "TBP" : "TPUB");
	                } else {
	                    newTags.setPublisher(values[8]);
	                }
	            }

	            if (!TextUtils.isEmpty(values[9]) || values[9] != null && reset) {
	                if (values[9].length() == 0) {
	                    newTags.removeFrame(newTags.isId3v2() ? "WXX" : "WXXX");
	                } else {
	                    newTags.setUrl(values[9]);
	                }
	            }

	            if (!TextUtils.isEmpty(values[10]) || values[10] != null && reset) {
	                if (values[10].length() == 0) {
	                    newTags.removeFrame(newTags.isId3v2() ? "TEN" : "TENC");
	                } else {
	                    newTags.setEncodedBy(values[10]);
	                }
	            }

	            if (!TextUtils.isEmpty(values[11]) || values[11] != null && reset) {
	                if (values[11].length() == 0) {
	                    newTags.removeFrame(newTags.isId3v2() ? "TCR" : "TCOP");
	                } else {
	                    newTags.setCopyright(values[11]);
	                }
	            }

	            if (!TextUtils.isEmpty(values[12]) || values[12] != null && reset) {
	                if (values[12].length() == 0) {
	                    newTags.removeFrame(newTags.isId3v2() ? "TRK" : "TRCK");
	                } else {
	                    newTags.setTrack(values[12]);
	                }
	            }

	            if (!TextUtils.isEmpty(values[13]) || values[13] != null && reset) {
	                if (values[13].length() == 0) {
	                    // The lyrics frame id is chosen by getVersion being "2.0", not by
	                    // isId3v2().
	                    newTags.removeFrame("2.0".equals(newTags.getVersion()) ? "ULT" : "USLT");
	                } else {
	                    newTags.setLyrics(values[13]);
	                }
	            }

	            if (!TextUtils.isEmpty(values[14]) || values[14] != null && reset) {
	                if (values[14].length() == 0) {
	                    // The track total shares the track frame, so the track number is kept
	                    // and written back after the frame is removed.
	                    String keptTrack = newTags.getTrack();
	                    newTags.removeFrame(newTags.isId3v2() ? "TRK" : "TRCK");
	                    if (!TextUtils.isEmpty(keptTrack)) {
	                        newTags.setTrack(keptTrack);
	                    }
	                } else {
	                    newTags.setTrackTotal(values[14]);
	                }
	            }

	            if (!TextUtils.isEmpty(values[15]) || values[15] != null && reset) {
	                if (values[15].length() == 0) {
	                    newTags.removeFrame(newTags.isId3v2() ? "TBP" : "TBPM");
	                } else {
	                    newTags.setBpm(values[15]);
	                }
	            }

	            // Artwork data is not a frame: non-empty text is stored as UTF-8 bytes on
	            // tag.artwork. Unlike the other fields, reset clears it even when the value is
	            // null.
	            if (!TextUtils.isEmpty(values[16])) {
	                tag.artwork = CommonUtils.encodeBytes(values[16], Charsets.UTF_8);
	            } else if (reset) {
	                tag.artwork = null;
	            }

	            if (!TextUtils.isEmpty(values[17]) || values[17] != null && reset) {
	                if (values[17].length() == 0) {
	                    newTags.removeFrame(newTags.isId3v2() ? "TPA" : "TPOS");
	                } else {
	                    newTags.setDisc(values[17]);
	                }
	            }

	            // Handle cover art
	            if (clearArtwork) {
	                // Clearing wins over a new cover. With hasCover set, all of sourceFile is
	                // read, sized by its length, and stored with its mime type, replacing the
	                // artwork copied from the old tags.
	                newTags.clearArtwork();
	            } else if (hasCover) {
	                newTags.setArtwork(
	                    StreamUtils.readAllBytes(
	                        coverFile.openStream(0L),
	                        (int) coverFile.length(),
	                        0L,
	                        true
	                    ),
	                    coverFile.getMimeType()
	                );
	            }

	            // The target holds the rebuilt tags only from this point; writeTags later writes
	            // them out through createEntry.
	            tag.tags = newTags;
	        }
	    }

	    /**
	     * True when the add-on was installed at construction; this decides which kind of target
	     * openTagFile returns.
	     */
	    public final boolean isAvailable() {
	        return tagger != null;
	    }

}
