package com.fenbemex.resources;

import app.util.AndroidVersion;
import app.util.AppUtils;
import app.util.CommonUtils;
import app.util.DebugLog;
import app.util.EmbeddedAssets;
import app.util.MediaRemover;
import app.util.MediaScanner;
import app.util.PathUtils;
import app.util.SortPrefs;
import app.util.StreamUtils;
import app.util.UriUtils;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.fenbemex.AppImpl;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.provider.FileSystemProvider;
import com.fenbemex.providers.FileProvider;
import com.fenbemex.test.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

public final class MediaStoreHelper {

    /**
     * The last column is the final 7 characters of _data, aliased as lowercol. Extension matching
     * and sorting run on it instead of the whole path. For example, "/sdcard/Music/song.mp3"
     * yields "ong.mp3".
     */
    private static final String[] fileProjection = new String[]{"_id", "_data", "_size",
            "date_modified", "mime_type",
            "(SUBSTR(_data, LENGTH(_data)-6, 7)) AS lowercol"};
    private static final String[] cursorColumns = new String[]{"_id", "_data", "_size",
            "date_modified", "mime_type", "extra1", "extra2", "extra3",
            "extra4", "extra5"};
    private static final Set<String> allExtensions = new LinkedHashSet<>(
            Arrays.asList(new String[]{"apk", "txt", "fxml", "xml", "doc", "ppt", "docx", "pptx", "xsl", "xslx", "rtf", "xps",
                    "html", "htm", "xls", "xlt", "log", "pdf", "epub", "ini", "cbz", "odt", "odp", "pem", "md", "djv", "djvu",
                    "lrc", "fb2", "mobi", "prc", "azw", "zip", "jar", "7z", "rar", "tar", "gz", "bz2", "gzip", "bzip2",
                    "xz", "liz", "lz4", "lz5", "zst", "mib", "tgz", "tbz2", "txz", "mtz", "mil", "mit", "mia", "b1", "z",
                    "lz", "lzma", "7z.001", "snappy", "arj", "zipx", "pack", "lla", "klwp", "obb", "dump", "ar", "cpio", "gtar",
                    "iso", "ejb3", "par", "ear", "sar", "rpm", "deb", "cab", "hfs", "lzh", "nsis", "split", "udf", "wim", "xar",
                    "apm", "lha", "msi", "ntfs", "fat", "vhd", "mbr", "swm", "mslz", "cramfs", "dmg", "elf", "macho", "mub",
                    "pe", "squashfs", "ppmd", "001", "seven_zip", "ext", "gpt", "ihex", "qcow2", "uefi", "vdi", "vmdk", "pak",
                    "acsm", "hwt", "arsc", "jpg", "jpeg", "jpe", "gif", "png", "bmp", "webp", "tif", "tiff", "ico", "cur", "wbmp",
                    "picture", "tga", "dxt", "dds", "pcd", "svg", "jp2", "jpx", "3fr", "ari", "arw", "bay", "crw", "cr2", "cap",
                    "data", "dcs", "dcr", "dng", "drf", "eip", "erf", "fff", "gpr", "iiq", "k25", "kdc", "mdc", "mef", "mos",
                    "mrw", "nef", "nrw", "obm", "orf", "pef", "ptx", "pxn", "r3d", "raf", "raw", "rwl", "rw2", "rwz", "sr2",
                    "srf", "srw", "tif", "x3f", "mp4", "wmv", "mpeg", "mkv", "mpg", "flv", "webm", "ts", "avi", "divx", "mpeg2",
                    "mpeg4", "mpeg1", "mov", "mts", "rm", "rmvb", "m4v", "amv", "3gp", "3g2", "3gp2", "3gpp2", "rec", "tts",
                    "m1v", "asf", "m2t", "m2ts", "m2v", "mod", "mpe", "mpv", "nsv", "tod", "trp", "tp", "vob", "vro", "ogm",
                    "ogv", "drc", "dv", "dvi", "ogx", "f4v", "gvi", "gxf", "ismv", "mp2", "mp2v", "mp4v", "mpv2", "mtv", "mxf",
                    "mxg", "nsv", "nut", "nuv", "ogv", "ogg", "ps", "wm", "wtv", "xesc", "flac", "amr", "m4a", "mp3", "wma",
                    "wav", "mid", "oga", "ogg", "3ga", "emd", "opus", "spx", "wv", "mpc", "mpp", "mp+", "ape", "m4b", "m4p",
                    "dsf", "iff", "aif", "aiff", "aifc", "aac", "ra", "ram", "au", "a52", "ac3", "adt", "adts", "aob", "awb",
                    "caf", "dts", "it", "mka", "mlp", "mpa", "mp1", "mp2", "mpga", "oma", "rmi", "s3m", "tta", "voc", "vqf",
                    "w64", "xa", "xm"}));
    public final static Set<String> apkExtensions = new LinkedHashSet<>(Arrays.asList(new String[]{"apk", "mia"}));
    public final static Set<String> documentExtensions = new LinkedHashSet<>(Arrays.asList(new String[]{"txt", "fxml",
            "xml", "doc", "ppt", "docx", "pptx", "xsl", "xslx", "rtf", "xps", "html", "htm", "xls", "xlt", "log", "pdf",
            "epub", "chm", "ini", "cbz", "odt", "odp", "pem", "md", "djv", "djvu", "lrc", "fb2", "mobi", "prc", "azw"}));
    public final static Set<String> archiveExtensions = new LinkedHashSet<>(Arrays.asList(new String[]{"zip", "jar", "7z", "rar",
            "tar", "gz", "bz2", "gzip", "bzip2", "xz", "liz", "lz4", "lz5", "zst", "mib", "tgz", "tbz2", "txz", "mtz", "mil", "mit",
            "mia", "b1", "z", "lz", "lzma", "7z.001", "snappy", "arj", "zipx", "pack", "lla", "klwp", "obb", "dump", "ar", "cpio",
            "gtar", "iso", "ejb3", "par", "ear", "sar", "rpm", "deb", "cab", "hfs", "lzh", "nsis", "split", "udf", "wim", "xar",
            "apm", "lha", "msi", "ntfs", "fat", "vhd", "mbr", "swm", "mslz", "cramfs", "dmg", "elf", "macho", "mub", "pe", "squashfs",
            "ppmd", "001", "seven_zip", "ext", "gpt", "ihex", "qcow2", "uefi", "vdi", "vmdk", "pak", "acsm", "hwt", "arsc"}));
    public final static Set<String> imageExtensions = new LinkedHashSet<>(Arrays.asList(new String[]{"jpg", "jpeg", "jpe", "gif",
            "png", "ico", "cur", "bmp", "wbmp", "webp", "tif", "tiff", "picture", "tga", "dxt", "dds", "pcd", "svg", "jp2", "jpx",
            "3fr", "ari", "arw", "bay", "crw", "cr2", "cap", "data", "dcs", "dcr", "dng", "drf", "eip", "erf", "fff", "gpr", "iiq",
            "k25", "kdc", "mdc", "mef", "mos", "mrw", "nef", "nrw", "obm", "orf", "pef", "ptx", "pxn", "r3d", "raf", "raw", "rwl",
            "rw2", "rwz", "sr2", "srf", "srw", "tif", "x3f"}));
    public final static Set<String> videoExtensions = new LinkedHashSet<>(Arrays.asList(new String[]{"mp4", "wmv", "mpeg", "mkv",
            "mpg", "flv", "webm", "ts", "avi", "divx", "mpeg2", "mpeg4", "mpeg1", "mov", "mts", "rm", "rmvb", "m4v", "amv", "3gp",
            "3g2", "3gp2", "3gpp2", "rec", "tts", "m1v", "asf", "m2t", "m2ts", "m2v", "mod", "mpe", "mpv", "nsv", "tod", "trp",
            "tp", "vob", "vro", "ogm", "ogv", "drc", "dv", "dvi", "ogx", "f4v", "gvi", "gxf", "ismv", "mp2", "mp2v", "mp4v",
            "mpv2", "mtv", "mxf", "mxg", "nsv", "nut", "nuv", "ogv", "ps", "wm", "wtv", "xesc"}));
    public final static Set<String> audioExtensions = new LinkedHashSet<>(Arrays.asList(new String[]{"flac", "amr", "m4a",
            "mp3", "wma", "wav", "mid", "oga", "ogg", "3ga", "emd", "opus", "spx", "wv", "mpc", "mpp", "mp+", "ape", "m4b", "m4p", "dsf", "iff",
            "aif", "aiff", "aifc", "aac", "ra", "ram", "au", "a52", "ac3", "adt", "adts", "aob", "awb", "caf", "dts", "it", "mka", "mlp",
            "mpa", "mp1", "mp2", "mpga", "oma", "rmi", "s3m", "tta", "voc", "vqf", "w64", "xa", "xm"}));

    // Mime types
    private final static Set<String> allMimeTypes = new LinkedHashSet<>(Arrays.asList(new String[]{
            // Documents
            "application/vnd.android.package-archive", "application/msword", "application/vnd.oasis.opendocument.presentation",
            "text/xml", "application/vnd.oasis.opendocument.text", "application/vnd.ms-powerpoint", "application/x-chm",
            "application/x-cdisplay", "image/vnd.djvu", "application/epub", "application/epub+zip", "application/x-mobipocket-ebook",
            "application/vnd.openxmlformats", "text/plain", "application/vnd.openxmlformats-officedocument.presentationml.presentation",
            "application/rtf", "application/vnd.ms-excel", "application/xml", "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            "text/html", "application/pdf", "application/x-mobipocket", "application/vnd.amazon.ebook",
            // Archive
            "application/x-rar-compressed", "application/x-bzip2", "application/vnd.xara", "application/mix-archive", "application/miui-mtz",
            "application/vnd.ms-cab-compressed", "application/gzip", "application/x-gzip", "application/java-archive", "application/x-rpm",
            "application/x-zip", "application/x-tar", "application/zip", "application/x-cdisplay", "multipart/x-zip", "application/x-cbr",
            "application/x-compressed", "application/x-compress",
            "application/x-msdownload", "application/octet-stream",
            "application/x-cpio", "gzip/document", "application/x-zip-compressed", "application/x-debian-package", "application/x-gtar",
            "application/x-7z-compressed", "application/x-lzip",
            // Video
            "video/x-dv", "model/vnd.mts", "video/x-f4v", "video/mp4", "video/quicktime", "video/ogg", "video/avi",
            "video/mp2t", "image/avi", "video/3gpp", "video/mod", "video/x-ms-asf", "video/mpeg", "video/x-matroska", "video/3gpp2",
            "application/x-troff-msvideo",
            "application/postscript", "video/msvideo", "application/vnd.rn-realmedia",
            "video/mpv", "video/x-ms-wm", "application/x-winamp", "video/x-flv", "video/tp",
            "application/vnd.rn-realmedia-vbr", "video/mpeg2", "video/dvd", "video/x-msvideo", "application/ogg",
            "video/x-ms-wmv", "video/webm", "video/x-m4v", "application/mxf", "video/xmpg2", "application/x-dvi",
            // Audio
            "audio/x-pn-realaudio", "audio/emd", "application/x-ogg",
            "audio/x-wav", "audio/amr", "audio/wv", "audio/x-ogg",
            "audio/opus", "audio/mpeg", "audio/x-aac", "audio/vnd.dts", "audio/mp4a-latm", "application/vnd.mophun.certificate",
            "audio/basic", "application/x-iff", "audio/x-aiff", "audio/dsd", "audio/x-ms-wma", "audio/mp4", "audio/wavpack",
            "application/ogg", "audio/flac", "application/x-wavpack", "audio/midi", "audio/ogg", "audio/x-matroska",
            "application/vnd.dolby.mlp", "audio/x-monkeys-audio", "audio/x-wavpack", "audio/amr-wb",
            // Images
            "image/gif", "image/bmp",
            "image/vnd.wap.wbmp",
            "image/webp", "image/png", "image/tiff",
            "image/jpeg", "image/x-xbitmap", "application/x-win-bitmap",
            "image/x-win-bitmap", "image/pcd",
            "image/svg+xml"}));

    private final static Set<String> apkMimeTypes = new LinkedHashSet<>(Collections.singletonList("application/vnd.android.package-archive"));
    private final static Set<String> documentMimeTypes = new LinkedHashSet<>(Arrays.asList(new String[]{
            // Documents
            "application/msword", "application/vnd.oasis.opendocument.presentation",
            "text/xml", "application/vnd.oasis.opendocument.text", "application/vnd.ms-powerpoint", "application/x-chm",
            "application/x-cdisplay", "image/vnd.djvu", "application/epub+zip", "application/x-mobipocket-ebook",
            "application/vnd.openxmlformats", "text/plain", "application/vnd.openxmlformats-officedocument.presentationml.presentation",
            "application/rtf", "application/vnd.ms-excel", "application/xml", "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            "text/html", "application/pdf", "application/x-mobipocket", "application/vnd.amazon.ebook"}));
    private final static Set<String> archiveMimeTypes = new LinkedHashSet<>(Arrays.asList(new String[]{"application/x-rar-compressed",
            "application/x-bzip2", "application/vnd.xara", "application/mix-archive", "application/miui-mtz",
            "application/vnd.ms-cab-compressed", "application/gzip", "application/x-gzip", "application/java-archive", "application/x-rpm",
            "application/x-zip", "application/x-chm", "application/x-tar", "application/zip", "application/x-cdisplay", "multipart/x-zip",
            "application/x-cbr",
            "application/x-compressed", "application/x-compress", "application/x-msdownload", "application/octet-stream",
            "application/x-cpio", "gzip/document", "application/x-zip-compressed", "application/x-debian-package", "application/x-gtar",
            "application/x-7z-compressed", "application/x-lzip"}));
    private final static Set<String> videoMimeTypes = new LinkedHashSet<>(Arrays.asList(new String[]{"video/x-dv", "model/vnd.mts", "video/x-f4v",
            "video/mp4", "video/quicktime", "video/ogg", "video/avi", "video/mp2t", "image/avi", "video/3gpp", "video/mod", "video/x-ms-asf",
            "video/mpeg", "video/x-matroska", "video/3gpp2", "application/x-troff-msvideo", "application/postscript", "video/msvideo",
            "application/vnd.rn-realmedia", "video/mpv", "video/x-ms-wm", "application/x-winamp", "video/x-flv", "video/tp",
            "application/vnd.rn-realmedia-vbr", "video/mpeg2", "video/dvd", "video/x-msvideo", "application/ogg", "video/x-ms-wmv",
            "video/webm", "video/x-m4v", "application/mxf", "video/xmpg2", "application/x-dvi"}));
    private final static Set<String> audioMimeTypes = new LinkedHashSet<>(Arrays.asList(new String[]{"audio/x-pn-realaudio", "audio/emd",
            "application/x-ogg", "audio/x-wav", "audio/amr", "audio/wv", "audio/x-ogg", "audio/opus", "audio/mpeg", "audio/x-aac",
            "audio/vnd.dts", "audio/mp4a-latm", "application/vnd.mophun.certificate", "audio/basic", "application/x-iff", "audio/x-aiff",
            "audio/dsd", "audio/x-ms-wma", "audio/mp4", "audio/wavpack", "application/ogg", "audio/flac", "application/x-wavpack",
            "audio/midi", "audio/ogg", "audio/x-matroska", "application/vnd.dolby.mlp", "audio/x-monkeys-audio", "audio/x-wavpack",
            "audio/amr-wb"}));
    private final static Set<String> imageMimeTypes = new LinkedHashSet<>(Arrays.asList(new String[]{"image/gif", "image/bmp",
            "image/vnd.wap.wbmp",
            "image/webp", "image/png", "image/tiff",
            "image/jpeg", "image/x-xbitmap", "application/x-win-bitmap",
            "image/x-win-bitmap", "image/pcd",
            "image/svg+xml"}));

    private static final String LOWER_COL = "lowercol";
    private final static String[] idProjection = new String[]{"_id"};
    private final static Uri albumArtUri = Uri.parse("content://media/external/audio/albumart");

    /**
     * Categories are single-bit flags from 8192 (1<<13) up to 33554432 (1<<25). This maps 16384 to
     * 1 through 33554432 to 12. Any other value, including 8192, maps to 0.
     */
    public static int categoryIndex(int category) {
        switch (category) {
            case 16384:
                return 1;
            case 32768:
                return 2;
            case 65536:
                return 3;
            case 131072:
                return 4;
            case 262144:
                return 5;
            case 524288:
                return 6;
            case 1048576:
                return 7;
            case 2097152:
                return 8;
            case 4194304:
                return 9;
            case 8388608:
                return 10;
            case 16777216:
                return 11;
            case 33554432:
                return 12;
        }
        return 0;
    }

    /**
     * The checks run in a fixed order, so an extension listed in several sets gets the first
     * match. For example, "mia" is in both the APK and archive sets and returns archive (262144).
     * "mp2" is in both the video and audio sets and returns video (65536). A null, empty or
     * unknown extension returns misc (1048576).
     */
    public static int categoryForExtension(String extension) {
        if (extension == null) {
            return 1048576;
        }
        String ext = extension.toLowerCase();
        if (!TextUtils.isEmpty(ext)) {
            if (archiveExtensions.contains(ext)) {
                return 262144;
            }
            if (videoExtensions.contains(ext)) {
                return 65536;
            }
            if (apkExtensions.contains(ext)) {
                return 524288;
            }
            if (audioExtensions.contains(ext)) {
                return 32768;
            }
            if (documentExtensions.contains(ext)) {
                return 131072;
            }
            if (imageExtensions.contains(ext)) {
                return 16384;
            }
        }
        return 1048576;
    }

    /**
     * Returns the named column of the first row whose _data matches path. It returns 0 when the
     * cursor is null or the query fails, including when there is no row.
     */
    private static long queryLong(Uri uri, String col, String path) {
        Cursor c = null;
        try {
            String[] proj = new String[]{col};
            c = CommonUtils.appContext.getContentResolver().query(uri, proj, "_data LIKE ?", new String[]{path}, null);
            if (c == null) {
                return 0;
            }
            c.moveToFirst();
            long id = c.getLong(c.getColumnIndex(proj[0]));
            return id;
        } catch (Exception ex) {
            return 0;
        } finally {
            CommonUtils.closeCursor(c);
        }
    }

    /**
     * On newer platforms, one query on the files table covers every category. On older ones that
     * have the otherfile store, the audio, video, image and misc tables are merged into one
     * cursor. Otherwise the result is null.
     */
    private static Cursor queryCategory(int category, SortPrefs.SortOptions so, String filter, int filterMode, String volume, String ext, int limit) {

        if (AndroidVersion.atLeastSdk11()) {
            return queryCategoryTable(category, so, filter, filterMode, volume, ext, limit);
        }

        if (AndroidVersion.hasMediaStoreOtherFile()) {
            return new MergeCursor(new Cursor[]{queryCategoryTable(32768, so, filter, filterMode, volume, ext, limit),
                    queryCategoryTable(65536, so, filter, filterMode, volume, ext, limit),
                    queryCategoryTable(16384, so, filter, filterMode, volume, ext, limit),
                    queryCategoryTable(1048576, so, filter, filterMode, volume, ext, limit),});
        }

        return null;
    }

    /**
     * Builds an in-memory cursor from items for categories that the media store does not hold.
     * Filters are applied in Java, and the limit counts only the rows that pass.
     */
    private Cursor buildItemCursor(final SortPrefs.SortOptions so, String filter, int filterMode, String ext, List<FileInfo> items,
                                   int category, int limit) {
        MatrixCursor mc = new MatrixCursor(cursorColumns);

        // Sorts items in place, so the caller's list order changes.
        Collections.sort(items, new Comparator<FileInfo>() {
            int order;

            @Override
            public final int compare(FileInfo lhs, FileInfo rhs) {
                long first;
                long second;
                switch (so.sortMode) {
                    case 0:
                        return lhs.getSortName().compareTo(rhs.getSortName());
                    case 1:
                        return -lhs.getSortName().compareTo(rhs.getSortName());
                    case 2:
                        // Case 2 is ascending size and case 3 is descending. Case 4 compares rhs
                        // against lhs, putting the newest first. Case 5 reverses that, putting the
                        // oldest first.
                        first = lhs.extraSize;
                        second = rhs.extraSize;
                        break;
                    case 3:
                        first = lhs.extraSize;
                        second = rhs.extraSize;
                        return -(first < second ? -1 : first == second ? 0 : 1);
                    // Trash entries with equal delete times are ordered by name. Otherwise control
                    // continues into the date comparison below.
                    case 8:
                        first = rhs.fri.batchTime;
                        second = lhs.fri.batchTime;
                        order = first < second ? -1 : first == second ? 0 : 1;
                        if (order == 0) {
                            return lhs.getSortName().compareTo(rhs.getSortName());
                        }
                        // falls through to the newest-first date order
                    case 4:
                        first = rhs.size;
                        second = lhs.size;
                        break;
                    case 5:
                        first = rhs.size;
                        second = lhs.size;
                        return -(first < second ? -1 : first == second ? 0 : 1);
                    case 6:
                        return lhs.extension.compareTo(rhs.extension);
                    case 7:
                        return -lhs.extension.compareTo(rhs.extension);
                    default:
                        return 0;
                }
                return first < second ? -1 : first == second ? 0 : 1;
            }
        });

        // The matcher is built once and reset for each name.
        Matcher matcher = filterMode == R.string.regex ? AppUtils.createTestMatcher(filter) : null;

        int pos = 0;
        for (FileInfo fi : items) {
            String name = fi.getName();
            if (!TextUtils.isEmpty(filter)) {
                if (filterMode == R.string.prefix) {
                    if (!name.toLowerCase().startsWith(filter.toLowerCase())) {
                        continue;
                    }
                } else if (filterMode == R.string.regex) {
                    matcher.reset(name);
                    if (!matcher.find()) {
                        continue;
                    }
                } else if (filterMode == R.string.suffix) {
                    if (!name.toLowerCase().endsWith(filter.toLowerCase())) {
                        continue;
                    }
                } else if (filterMode == R.string.words) {
                    // Words mode keeps only names equal to the filter, ignoring case.
                    if (!name.equalsIgnoreCase(filter.toLowerCase())) {
                        continue;
                    }
                } else if (!name.toLowerCase().contains(filter.toLowerCase())) {
                    continue;
                }
            }

            if (!TextUtils.isEmpty(ext) && (ext.startsWith("*") && !name.toLowerCase().endsWith(ext.toLowerCase())
                    || ext.endsWith("*") && !name.toLowerCase().startsWith(ext.toLowerCase())
                    || !name.toLowerCase().contains(ext.toLowerCase()))) {
                continue;
            }

            // The date is divided by 1000 to give seconds, matching the media store's
            // date_modified. The mime column holds "dir" for remote entries. extra1 holds the
            // category index. extra2 holds the package name for app categories or the original
            // path for trash. extra3 to extra5 carry trash details and are empty for other
            // categories.
            mc.addRow(new Object[]{pos, fi.path, fi.extraSize, fi.size / 1000, fi.remote ? "dir" : "", categoryIndex(category),
                    category == 2097152 || category == 16777216 || category == 33554432 ? fi.customName
                            : (category == 4194304 ? fi.fri.name : ""),
                    category == 4194304 ? fi.fri.parentPath : "",
                    category == 4194304 ? fi.fri.batchTime : "",
                    category == 4194304 ? fi.fri.record : ""});

            pos++;
            if (limit > 0 && pos >= limit) {
                break;
            }
        }

        return mc;
    }

    /**
     * Builds the WHERE clause and appends its arguments to args in the exact order of the '?'
     * placeholders. The order is category terms, then filter terms, then extension terms, and
     * finally the hidden-name argument. Any change to the clause order must keep args in step.
     */
    private static String buildSelection(int category, String filter, List<String> args, final int filterMode, String ext) {
        String title = "title";
        String mime = "mime_type";
        String shown = "(title NOT LIKE ?)";

        // Tables other than audio, video and image in the otherfile store keep the name and
        // extension in file_name and file_name_ext. On the single files table, the whole _data
        // path is matched instead.
        if (AndroidVersion.hasMediaStoreOtherFile()) {
            if (!(category == 32768 || category == 65536 || category == 16384)) {
                title = "file_name";
                mime = "file_name_ext";
            }
        } else if (AndroidVersion.atLeastSdk11()) {
            title = "_data";
            shown = "(_data NOT LIKE ?)";
        }

        String selection = null;

        switch (category) {
            case 131072:

                selection = buildLowerColClause(documentExtensions, true, args);

                break;

            case 16384:

                // Without the single files table, the audio, video and image tables already hold
                // only their own kind, so no extension clause is needed.
                if (!AndroidVersion.atLeastSdk11()) {
                    break;
                }

                selection = buildLowerColClause(imageExtensions, true, args);

                break;

            case 65536:

                if (!AndroidVersion.atLeastSdk11()) {
                    break;
                }

                selection = buildLowerColClause(videoExtensions, true, args);

                break;

            case 32768:

                if (!AndroidVersion.atLeastSdk11()) {
                    break;
                }

                selection = buildLowerColClause(audioExtensions, true, args);

                break;

            case 262144:

                selection = buildLowerColClause(archiveExtensions, true, args);

                break;

            case 524288:

                if (AndroidVersion.hasMediaStoreOtherFile()) {
                    selection = buildExtensionClause(apkMimeTypes, mime, true, args);
                } else {
                    // These literals carry no placeholders, so nothing is added to args for this
                    // branch.
                    selection = "(_data NOT LIKE '/backup/AllBackup%')" + " AND " + "(_data LIKE '%.apk')";
                }
                break;

            case 1048576:
                if (AndroidVersion.hasMediaStoreOtherFile()) {
                    selection = buildExtensionClause(allMimeTypes, mime, false, args);
                } else {
                    // Misc means none of the known extensions, and it also excludes folders.
                    selection = buildLowerColClause(allExtensions, false, args) + " AND " + "(format!=12289)";
                }
                break;

            case 8192:
            case 8388608:

                // 12289 is the MTP format code of a folder
                if (AndroidVersion.atLeastSdk11()) {
                    selection = category == 8388608 ? "(format==12289)" : "(format!=12289)";
                }

                break;
        }

        // Only applies when a filter mode is set. The filter is split on '|', and each part
        // becomes one term joined by OR. The group is ANDed with any category clause. For example,
        // with prefix mode, "ab|cd" becomes "(title LIKE ?) OR (title LIKE ?)" with the arguments
        // "ab%" and "cd%".
        if (!TextUtils.isEmpty(filter) && filterMode != 0) {
            String txt = selection != null ? ("(" + selection + ")" + " AND (") : "(";
            String[] arr = PathUtils.splitByPattern(filter, "\\|");
            String w = null;
            for (String nm : arr) {
                nm = nm.trim();
                w = (w != null ? (w + " OR ") : "") + "(" + title + " " + (filterMode == R.string.prefix ? "LIKE ?"
                        : //
                        (filterMode == R.string.regex ? "GLOB ?"
                                : //
                                (filterMode == R.string.suffix ? "LIKE ?"
                                        : //
                                        filterMode == R.string.words ? "=?" : "LIKE ?")))
                        + ")";

                switch (filterMode) {
                    case R.string.prefix:
                        nm = nm + "%";
                        break;

                    case R.string.regex:
                        // Regex mode runs as a GLOB. A part without '*' is wrapped as "*part*" so
                        // it matches anywhere in the name, while a part that already has '*' is
                        // used as written.
                        nm = nm.contains("*") ? nm : "*" + nm + "*";
                        break;
                    case R.string.suffix:
                        nm = "%" + nm;
                        break;
                    // Words mode uses "=?", so the part must equal the whole column value.
                    case R.string.words:
                        break;
                    default:
                        nm = "%" + nm + "%";
                        break;
                }

                args.add(nm);
            }
            selection = txt + w + ")";
        }

        // Extension filter parts are always matched with GLOB and wrapped in '*' unless they
        // already contain one. For example, "mp3|ogg" becomes "*mp3*" OR "*ogg*".
        if (!TextUtils.isEmpty(ext)) {
            String txt = selection != null ? ("(" + selection + ")" + " AND (") : "(";
            String[] arr = PathUtils.splitByPattern(ext, "\\|");
            String w = null;
            for (String nm : arr) {
                nm = nm.trim();
                w = (w != null ? (w + " OR ") : "") + "(" + title + " GLOB ?)";
                nm = nm.contains("*") ? nm : "*" + nm + "*";
                args.add(nm);
            }
            selection = txt + w + ")";
        }

        // The hidden-entry test is always the last term, which keeps its argument last in args.
        selection = (selection != null ? ("(" + selection + ") AND ") : "") + shown;

        // When matching on _data, "%/.%" drops any path with a component that starts with a dot.
        // Otherwise ".%" drops names that start with a dot.
        args.add(title.equals("_data") ? "%/.%" : ".%");

        return selection;
    }

    public static Uri mediaFilesUri() {

        if (AndroidVersion.atLeastSdk11()) {
            return Uri.parse("content://media/" + "EXTERNAL".toLowerCase() + "/file");
        }

        if (AndroidVersion.hasMediaStoreOtherFile()) {
            return Uri.parse("content://media/" + "EXTERNAL".toLowerCase() + "/otherfile/media");
        }

        return null;
    }

    /**
     * On newer platforms, every category uses the single files table of the volume. On older ones,
     * audio, video and image have their own tables, and other categories use the otherfile store
     * when present.
     */
    private static Uri contentUriFor(int cat, String volume) {

        if (AndroidVersion.atLeastSdk11()) {
            return Uri.parse("content://media/" + volume.toLowerCase() + "/file");
        }

        switch (cat) {
            case 32768:
                return MediaStore.Audio.Media.getContentUri(volume.toLowerCase());
            case 65536:
                return MediaStore.Video.Media.getContentUri(volume.toLowerCase());
            case 16384:
                return MediaStore.Images.Media.getContentUri(volume.toLowerCase());
            default:
                if (AndroidVersion.hasMediaStoreOtherFile()) {
                    return Uri.parse("content://media/" + volume.toLowerCase() + "/otherfile/media");
                }
                break;
        }

        return null;
    }

    /**
     * Inserts a row into the external volume. A remote item is stored with the folder format code.
     * Returns null on older platforms, when there is no URI, or on any error.
     */
    public static Uri insertMedia(FileInfo fi) {

        if (!AndroidVersion.atLeastSdk11()) {
            return null;
        }

        try {
            ContentValues values = new ContentValues();
            String av = "EXTERNAL";
            values.put("_data", fi.path);
            values.put("title", fi.getName());
            values.put("_size", fi.extraSize);

            // 12289 is the MTP format code of a folder
            if (fi.remote) {
                values.put("format", 12289);
            }

            Uri uri = contentUriFor(fi.type, av);

            DebugLog.logDebugFormat("MediaHelper", "MEDIA_STORE_INSERT", uri);

            if (uri != null) {
                return CommonUtils.appContext.getContentResolver().insert(uri, values);
            }

            return null;
        } catch (Throwable e) {
            DebugLog.logErrorFormat("MediaHelper", "INSERT", PathUtils.getErrorMessage(e));
            return null;
        }
    }

    /**
     * Looks up the row id in the external table first. The final URI is then built on the internal
     * or external volume, depending on where the path lives. The id must be positive, and a
     * missing _id column gives -1.
     */
    public static Uri pathToMediaUri(String path, int cat) {
        Uri resolved = contentUriFor(cat, "EXTERNAL");

        if (resolved != null) {
            Cursor c = null;
            long id = 0;
            String[] proj = new String[]{"_id"};
            try {
                c = CommonUtils.appContext.getContentResolver().query(resolved, proj, "_data LIKE ?", new String[]{path},
                        null);
                // An empty result is turned into an exception so that it is logged with other
                // lookup failures.
                if (c == null || !c.moveToFirst()) {
                    throw new NullPointerException();
                }
                int col = c.getColumnIndex(proj[0]);
                id = col >= 0 ? c.getLong(col) : -1;
            } catch (Exception ex) {
                DebugLog.logErrorFormat("MediaHelper", "DbID", PathUtils.describeError(ex));
            } finally {
                CommonUtils.closeCursor(c);
            }

            if (id > 0) {
                final String volume = AppImpl.volumes.isOutsideStorages(path, true) ? "INTERNAL" : "EXTERNAL";
                resolved = contentUriFor(cat, volume);
                if (resolved != null) {
                    return ContentUris.withAppendedId(resolved, id);
                }
            }
        }

        DebugLog.logInfoTag("MediaHelper", "Uri null from > " + path);
        return null;
    }

    public static InputStream openMediaStream(Uri uri) {
        try {
            return uri != null ? CommonUtils.appContext.getContentResolver().openInputStream(uri) : null;
        } catch (Throwable e) {
            DebugLog.logErrorFormat("MediaHelper", "OPEN_STREAM", PathUtils.getErrorMessage(e));
            return null;
        }
    }

    public static OutputStream openOutputStream(Uri uri, boolean append) {
        try {
            return CommonUtils.appContext.getContentResolver().openOutputStream(uri, append ? "wa" : "w");
        } catch (Throwable e) {
            DebugLog.logErrorFormat("MediaHelper", "OPEN_OUT_STREAM", PathUtils.describeError(e));
            return null;
        }
    }

    /**
     * Queries one media table for a category. Returns null when no URI exists for this platform
     * and category.
     */
    private static Cursor queryCategoryTable(int category, SortPrefs.SortOptions so, String filter, int filterMode, String volume, String ext,
                                             int limit) {

        Uri uri = contentUriFor(category, volume);

        if (uri == null) {
            DebugLog.logErrorTag("MediaHelper", "invalid uri, category:" + categoryName(category));
            return null;
        }

        List<String> args = new ArrayList<>();
        String selection = buildSelection(category, filter, args, filterMode, ext);
        // Passes null rather than an empty array when there are no placeholders.
        String[] selectionArgs = args.size() > 0 ? args.toArray(new String[args.size()]) : null;

        ContentResolver cr = CommonUtils.appContext.getContentResolver();

        String[] projection = fileProjection;
        String sortBy;
        String title = "title";
        // Sorts by extension using the last 3 characters of lowercol. For example, "ong.mp3" sorts
        // as "mp3".
        String lower = "SUBSTR(" + LOWER_COL + ", LENGTH(" + LOWER_COL + ")-2, 3)";

        if (AndroidVersion.hasMediaStoreOtherFile()) {
            if (!(category == 32768 || category == 65536 || category == 16384)) {
                title = "file_name";
                lower = "file_name_ext";
            }
        }

        switch (so.sortMode) {
            case 2:
                sortBy = "_size COLLATE NOCASE ASC";
                break;
            case 3:
                sortBy = "_size COLLATE NOCASE DESC";
                break;
            case 4:
                sortBy = "date_modified COLLATE NOCASE DESC";
                break;
            case 5:
                sortBy = "date_modified COLLATE NOCASE ASC";
                break;
            case 1:
                sortBy = title + " COLLATE NOCASE DESC";
                break;
            case 6:
                sortBy = lower + " COLLATE NOCASE ASC";
                break;
            case 7:
                sortBy = lower + " COLLATE NOCASE DESC";
                break;
            default:
                sortBy = title + " COLLATE NOCASE ASC";
            break;
        }

        // ContentResolver.query has no limit parameter, so the limit is appended to the sort order
        // string.
        if (limit > 0) {
            sortBy += " LIMIT " + limit;
        }

        Cursor cursor = cr.query(uri, projection, selection, selectionArgs, sortBy);

        // In reverse mode for media categories, the file rows are collapsed to one "dir" row per
        // parent folder. The first file seen in each folder is kept in extra2 for image, video,
        // audio and APK categories, and "null" is stored otherwise. A path directly under the root
        // gives an empty parent, which becomes "/".
        if (cursor != null && so.reverse && isMediaCategory(category)) {
            String path = null;
            try {
                MatrixCursor mc = new MatrixCursor(cursorColumns);
                Set<String> dirs = new HashSet<String>();
                int pos = 0;
                while (cursor.moveToNext()) {
                    path = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
                    String p1 = path.substring(0, path.lastIndexOf('/'));

                    if (dirs.contains(p1)) {
                        continue;
                    }

                    dirs.add(p1);
                    if (p1.length() == 0) {
                        p1 = "/";
                    }

                    File f = new File(p1);
                    mc.addRow(new Object[]{pos, f.getPath(), 0, f.lastModified() / 1000, "dir", categoryIndex(category),
                            (category == 16384 || category == 65536 || category == 32768
                                    || category == 524288 ? path : "null"), "", "", ""});

                    pos++;
                }
                // The original cursor is closed in finally, and only the folder cursor is
                // returned.
                return mc;
            } catch (Throwable tr) {
                DebugLog.logErrorTag("MediaHelper", PathUtils.describeError(tr));
                DebugLog.logErrorTag("MediaHelper", "Path > " + path);
                return null;
            } finally {
                CommonUtils.closeCursor(cursor);
            }
        }

        return cursor;
    }

    /**
     * Newer platforms need only the files table. Older ones list the otherfile table when present,
     * plus the audio, video and image tables.
     */
    public static List<Uri> listMediaUris() {
        List<Uri> list = new ArrayList<Uri>();

        if (AndroidVersion.atLeastSdk11()) {
            list.add(contentUriFor(8192, "EXTERNAL"));
            return list;
        }

        if (AndroidVersion.hasMediaStoreOtherFile()) {
            list.add(contentUriFor(8192, "EXTERNAL"));
        }

        list.add(contentUriFor(32768, "EXTERNAL"));
        list.add(contentUriFor(65536, "EXTERNAL"));
        list.add(contentUriFor(16384, "EXTERNAL"));

        return list;
    }

    /**
     * Starts a new remover when none is running, and otherwise queues the path on the running one.
     */
    public static void removeMediaEntry(FileInfo fi) {
        if (!isIndexable(fi)) {
            return;
        }

        try {
            if (AppImpl.mediaRemover == null || !AppImpl.mediaRemover.running) {
                AppImpl.mediaRemover = new MediaRemover(fi.path, fi.remote);
            } else {
                AppImpl.mediaRemover.enqueueRemoval(fi.path, fi.remote);
            }
        } catch (Exception e) {
            DebugLog.logErrorFormat("MediaHelper", "REMOVE_MEDIA", PathUtils.getErrorMessage(e));
        }
    }

    /**
     * True only when the last '/' is at index 13, the 14th character.
     */
    public static boolean hasFixedSlashIndex(String path) {
        if (path == null) {
            return false;
        }

        int sl = path.lastIndexOf("/");
        return sl == 13;
    }

    /**
     * Unlike addMediaEntry, this skips the indexable check and always passes true to a new
     * scanner.
     */
    public static void forceAddMediaEntry(FileInfo fi) {
        try {
            if (AppImpl.mediaScanner == null || !AppImpl.mediaScanner.running) {
                AppImpl.mediaScanner = new MediaScanner(fi, true);
            } else {
                AppImpl.mediaScanner.enqueue(fi);
            }
        } catch (Exception e) {
            DebugLog.logErrorTag("MediaHelper", PathUtils.getErrorMessage(e));
        }
    }

    /**
     * Uses the same start-or-enqueue pattern as removeMediaEntry. The external flag is used only
     * when a new scanner is created.
     */
    public static void addMediaEntry(FileInfo fi, boolean external) {
        if (!isIndexable(fi)) {
            return;
        }

        try {
            if (AppImpl.mediaScanner == null || !AppImpl.mediaScanner.running) {
                AppImpl.mediaScanner = new MediaScanner(fi, external);
            } else {
                AppImpl.mediaScanner.enqueue(fi);
            }
        } catch (Exception e) {
            DebugLog.logErrorFormat("MediaHelper", "ADD_MEDIA", PathUtils.getErrorMessage(e));
        }
    }

    /**
     * Looks up the album of the audio file, removes its album-art row, and inserts one that points
     * to imagePath. Failures are ignored.
     */
    public static void updateAlbumArtPath(String path, String imagePath) {
        try {
            long id = queryLong(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "album_id", path);
            if (id >= 0) {
                Uri uri = ContentUris.withAppendedId(albumArtUri, id);
                CommonUtils.appContext.getContentResolver().delete(uri, null, null);
                ContentValues values = new ContentValues();
                values.put("album_id", id);
                values.put("_data", imagePath);
                CommonUtils.appContext.getContentResolver().insert(uri, values);
            }
        } catch (Throwable tr) {
        }
    }

    /**
     * Returns true only when the update changed at least one row.
     */
    public static boolean setOrientation(FileInfo fi, int orientation) {
        Uri uri = uriForItem(fi);
        if (uri != null) {
            ContentValues values = new ContentValues();
            values.put("orientation", orientation);
            try {
                if (CommonUtils.appContext.getContentResolver().update(uri, values, null, null) > 0) {
                    return true;
                }
            } catch (Throwable th) {
            }
        }

        return false;
    }

    /**
     * Writes a temporary MP3 from the embedded bytes once, inserts it into the media store, and
     * gives it an album id. It then points that album's art entry at a new file name inside f and
     * opens it for reading. Whether f exists afterwards is the result. The album-art row is
     * deleted in finally whether or not the open succeeded.
     */
    public static boolean canCreateDirViaMediaStore(File f) {
        final String fn = "temp-kitkat.mp3";

        final File fi;
        try {
            fi = new File(AppUtils.getTempPath(), fn);

            if (!fi.exists()) {
                StreamUtils.copyStream(new ByteArrayInputStream(EmbeddedAssets.data),
                        FileSystemProvider.openOutputStream(fi, false), 0, EmbeddedAssets.data.length, 4096, null, true);
            }

        } catch (Exception e) {
            return false;
        }

        // Add temp record
        Uri uri = insertMedia(FileSystemProvider.toFileInfo(fi));
        int id = 1324231;

        ContentValues values = new ContentValues();
        values.put("album_id", id);
        // media_type 2 marks the row as audio, so the audio table query below can find it.
        values.put("media_type", 2);
        CommonUtils.appContext.getContentResolver().update(uri, values, null, null);

        // get id
        Cursor cursor = CommonUtils.appContext.getContentResolver().query(contentUriFor(32768, "EXTERNAL"),
                new String[]{"album_id"}, "_data=?", new String[]{fi.getAbsolutePath()}, null);

        if (cursor == null) {
            return false;
        }

        int albumId = 0;

        try {
            if (cursor.moveToFirst()) {
                albumId = cursor.getInt(0);
            } else {
                return false;
            }
        } finally {
            cursor.close();
        }


        // Try album art path
        values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, f.getPath() + "/" + System.currentTimeMillis() + ".mp3");

        uri = ContentUris.withAppendedId(albumArtUri, albumId);

        // When no art row exists for the album, one is inserted with the same data path.
        if (CommonUtils.appContext.getContentResolver().update(uri, values, null, null) == 0) {
            values.put("album_id", albumId);
            CommonUtils.appContext.getContentResolver().insert(albumArtUri, values);
        }

        // Open for read
        ParcelFileDescriptor pfd = null;
        try {
            pfd = CommonUtils.appContext.getContentResolver().openFileDescriptor(uri, "r");
        } catch (IOException e) {
            DebugLog.logErrorFormat("MediaHelper", "MkDirKK", PathUtils.describeError(e));
        } finally {
            CommonUtils.closeDescriptor(pfd);
            CommonUtils.appContext.getContentResolver().delete(uri, null, null);
        }

        // Check
        return f.exists();
    }

    /**
     * All categories in ascending bit order.
     */
    public static int categoryList()[] {
        return new int[]{8192, 16384, 32768, 65536, 131072, 262144, 524288,
                1048576, 2097152, 4194304, 8388608, 16777216, 33554432};
    }

    public static int categoryTitleRes(int category) {
        switch (category) {
            case 8192:
                return R.string.media_all;
            case 32768:
                return R.string.media_audio;
            case 65536:
                return R.string.media_video;
            case 16384:
                return R.string.media_image;
            case 1048576:
                return R.string.media_misc;
            case 131072:
                return R.string.media_document;
            case 262144:
                return R.string.media_archive;
            case 524288:
                return R.string.media_apk;
            case 2097152:
                return R.string.media_app;
            case 4194304:
                return R.string.trash;
            case 16777216:
                return R.string.media_user_app;
            case 33554432:
                return R.string.media_system_app;
            case 8388608:
                return R.string.media_folders;
        }

        return 0;
    }

    public static int categoryIcon(Uri uri) {
        int category = categoryOfPath(uri.toString());
        if (category > 0) {
            switch (category) {
                case 8192:
                case 8388608:
                    return R.drawable.file_icon_drawer_all_files;
                case 32768:
                    return R.drawable.file_icon_audio;
                case 65536:
                    return R.drawable.file_icon_video;
                case 16384:
                    return R.drawable.file_icon_image;
                case 131072:
                    return R.drawable.file_icon_read;
                case 262144:
                    return R.drawable.file_icon_archive;
                case 524288:
                    return R.drawable.file_icon_apk;
                case 2097152:
                case 33554432:
                case 16777216:
                    return R.drawable.file_icon_drawer_apps_all;
                case 4194304:
                    return R.drawable.file_icon_drawer_trash;
            }
        }

        return R.drawable.file_icon_default;
    }

    public static Uri uriForItem(FileInfo fi) {
        Uri uri = pathToMediaUri(fi.getResolvedPath(), fi.type);
        return uri != null ? uri : FileProvider.buildUri(fi);
    }

    public static boolean isMediaCategory(int category) {
        return category == 16384 || category == 32768 || category == 65536 || category == 524288
                || category == 262144 || category == 131072;
    }

    public static String categoryUriString(int category) {
        return category == 8388608 || category == 16777216 || category == 33554432
                ? "content://mix/" + categoryName(category).toLowerCase().replace("_", "-") : "content://mix/"
                + categoryName(category).toLowerCase();
    }

    public static List<Integer> appCategories() {
        List<Integer> list = new ArrayList<Integer>();
        list.add(2097152);
        list.add(16777216);
        list.add(33554432);

        return list;
    }

    public static boolean isAppPath(String path) {
        return path.startsWith(categoryUriString(2097152));
    }

    /**
     * A null or unmatched URI falls back to the all-files category.
     */
    public static int categoryOfUri(Uri uri) {
        if (uri == null) {
            return 8192;
        }

        int category = categoryOfPath(uri.toString());
        return category > 0 ? category : 8192;
    }

    /**
     * Returns the first category, in ascending bit order, whose URI contains path, or -1 when none
     * does.
     */
    public static int categoryOfPath(String path) {
        if (path == null) {
            return -1;
        }

        int list[] = new int[]{8192, 16384, 32768, 65536, 131072, 262144,
                524288, 1048576, 2097152, 4194304, 8388608, 16777216, 33554432};
        for (int i = 0; i < list.length; i++) {
            int c = list[i];
            if (Storages.isPathInside(path, categoryUriString(c))) {
                return c;
            }
        }

        return -1;
    }

    private static String categoryName(int category) {
        switch (category) {
            case 8192:
                return "ALL";
            case 8388608:
                return "ALL_FOLDER";
            case 32768:
                return "AUDIO";
            case 65536:
                return "VIDEO";
            case 16384:
                return "IMAGE";
            case 1048576:
                return "MISC";
            case 131072:
                return "DOCUMENT";
            case 262144:
                return "ARCHIVE";
            case 524288:
                return "APK";
            case 2097152:
                return "APP";
            case 4194304:
                return "TRASH";
            case 16777216:
                return "APP_USER";
            case 33554432:
                return "APP_SYSTEM";
        }

        return null;
    }

    public static List<Integer> rootCategories() {
        List<Integer> list = new ArrayList<Integer>();
        list.add(8192);
        list.add(8388608);
        return list;
    }

    /**
     * Only directories are sent to the scanner or remover, and only when media store sync is on
     * and the item is on media storage.
     */
    private static boolean isIndexable(FileInfo fi) {
        return fi != null && fi.directory && AppImpl.settings.getUpdateMediaStore() && AppImpl.volumes.isSecondaryStorage(fi);
    }

    public static Bitmap videoThumbnail(String path) {
        Cursor c = null;
        Bitmap bitmap = null;

        try {
            c = CommonUtils.appContext.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, idProjection,
                    "_data=?", new String[]{path}, null);
            if (c != null && c.moveToFirst()) {
                long id = c.getLong(0);
                bitmap = MediaStore.Video.Thumbnails.getThumbnail(CommonUtils.appContext.getContentResolver(), id,  MediaStore.Video.Thumbnails.MINI_KIND, null);
            }
        } catch (Exception e) {
            DebugLog.logErrorFormat("MediaHelper", "VIDEO", PathUtils.describeError(e));
        } finally {
            CommonUtils.closeCursor(c);
        }

        return bitmap;
    }

    /**
     * Always returns a string, which is empty when no path is found.
     */
    @TargetApi(19)
    public static String resolveUriPath(Uri uri) {
        String path = null;
        String uris = uri.toString();
        String authority = uri.getAuthority();

        if (FileProvider.AUTHORITY.equals(authority)) {
            // Own file provider
            path = FileProvider.getFileNameFromUri(uri);
        } else if ("content://com.android.providers.downloads.documents/root/downloads".equals(uris)) {
            // Download
            path = Storages.getExternalStoragePath() + "/download";
        } else if (uris.startsWith("content://com.android.externalstorage.documents/root/")) {
            // External storage root
            path = FileSystemProvider.getVolumeName(uris);
        } else if ((AndroidVersion.getSdkInt() >= 19) && (DocumentsContract.isDocumentUri(CommonUtils.appContext, uri))) {
            DebugLog.logDebugTag("MediaHelper", "Document uri.");

            if ("com.android.providers.downloads.documents".equals(authority)) {
                // Download documents
                path = queryDataPath(
                        ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(DocumentsContract.getDocumentId(uri))),
                        null, null);
            } else if ("com.android.providers.media.documents".equals(authority)) {
                // Media documents
                final String docId = DocumentsContract.getDocumentId(uri);
                // Media document ids look like "type:id". The id part is looked up in that type's
                // table.
                final String[] split = docId.split(":");
                final String type = split[0];

                Uri mid = null;
                if ("image".equals(type)) {
                    mid = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    mid = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    mid = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }

                path = queryDataPath(mid, "_id=?", new String[]{split[1]});
            } else if ("com.android.externalstorage.documents".equals(authority)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                final String[] split = docId.split(":");
                final String type = split[0];

                String res = null;

                if ("primary".equalsIgnoreCase(type)) {
                    res = Storages.getExternalStoragePath();
                } else {
                    res = SafHelper.getPathFromUri(uri);
                }

                if (!TextUtils.isEmpty(res)) {
                    // The part after ':' is appended as a relative path. For example,
                    // "primary:DCIM/a.jpg" becomes "<external>/DCIM/a.jpg".
                    path = split.length > 1 ? (res + "/" + split[1]) : res;
                }
            }
        } else if (("content".equalsIgnoreCase(UriUtils.getScheme(uri)))) {
            // Query the data column
            path = queryDataPath(uri, null, null);

            if (TextUtils.isEmpty(path)) {
                if ("org.telegram.messenger.provider".equals(authority) && uri.getEncodedPath().startsWith("/media/")) {
                    // Drops "/media" and keeps the leading slash before joining with external
                    // storage.
                    path = uri.getEncodedPath().substring(6);
                    path = AppUtils.joinPath(Environment.getExternalStorageDirectory().getPath(), path);
                } else if ("com.miui.gallery.open".equals(authority)) {
                    path = uri.getEncodedPath();
                    if (path.startsWith("/raw/")) {
                        // Removes "/raw". For example, "/raw/storage/a.jpg" becomes
                        // "/storage/a.jpg", and a doubled leading slash is reduced to one.
                        path = path.substring(4);
                        if (path.startsWith("//")) {
                            path = path.substring(1);
                        }
                    }
                } else if ("com.google.android.apps.photos.content".equals(authority)) {
                    path = uri.getLastPathSegment();
                } else {
                    DebugLog.logDebugTag("MediaHelper", "No access to " + uri);
                }

                // As a last resort, the URI text itself is used as the path.
                if (TextUtils.isEmpty(path)) {
                    path = uri.toString();
                }
            }
        } else if ("file".equalsIgnoreCase(UriUtils.getScheme(uri))) {
            // Return the file path
            path = uri.getEncodedPath();
        }

        if (TextUtils.isEmpty(path)) {
            path = "";
        }

        DebugLog.logDebugTag("MediaHelper", "Result: " + path);
        return path;
    }

    /**
     * Returns the _data of the first row, or "" when there is no row or the query fails.
     */
    private static String queryDataPath(Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;

        try {
            String[] projection = {"_data"};
            cursor = CommonUtils.appContext.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndexOrThrow("_data");
                return cursor.getString(index);
            }
        } catch (Throwable e) {
            DebugLog.logErrorFormat("MediaHelper", "Get Path", PathUtils.getErrorMessage(e));
            if (Storages.isPathInside(uri.toString(), "content://downloads/my_downloads")) {
                DebugLog.logInfoTag("MediaHelper", "Enable download manager in the settings.");
            }
        } finally {
            CommonUtils.closeCursor(cursor);
        }

        return "";
    }

    public static Bitmap imageThumbnail(String path) {
        Cursor c = null;
        Bitmap bitmap = null;
        try {
            c = CommonUtils.appContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, idProjection,
                    "_data=?", new String[]{path}, null);
            if (c != null && c.moveToFirst()) {
                long id = c.getLong(0);
                bitmap = MediaStore.Images.Thumbnails.getThumbnail(CommonUtils.appContext.getContentResolver(), id,
                        MediaStore.Images.Thumbnails.MINI_KIND, null);
            }
        } catch (Exception e) {
            DebugLog.logErrorFormat("MediaHelper", "IMAGE", PathUtils.describeError(e));
        } finally {
            CommonUtils.closeCursor(c);
        }

        return bitmap;
    }

    /**
     * Returns {name, size, folder, date}, with defaults "", 0, false and 0 for missing columns.
     * Returns null when there is no row. A column that fails to read is logged and skipped.
     */
    public static Object[] queryDisplayInfo(Uri uri) {
        Cursor cursor = null;

        try {
            cursor = CommonUtils.appContext.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                String name = "";
                long date = 0;
                long size = 0;
                boolean folder = false;

                for (int i = 0; i < cursor.getColumnCount(); ++i) {
                    String colName = cursor.getColumnName(i);

                    try {
                        switch (colName) {
                            case "_display_name":
                                name = cursor.getString(i);
                                break;

                            case "date_modified":
                                date = cursor.getLong(i);
                                break;
                            case "_size":
                                size = cursor.getLong(i);
                                break;
                            case "format":
                                folder = cursor.getInt(i) == 12289;
                                break;
                        }
                    } catch (Exception e) {
                        DebugLog.logErrorFormat("MediaHelper", "COL_NAME", PathUtils.getErrorMessage(e));
                    }
                }

                return new Object[]{name, size, folder, date};
            }
        } catch (Exception e) {
            DebugLog.logErrorFormat("MediaHelper", "Get display name", PathUtils.getErrorMessage(e));
        } finally {
            CommonUtils.closeCursor(cursor);
        }

        return null;
    }

    /**
     * Opens the art of the audio file's album. Returns null on failure.
     */
    public static InputStream openAlbumArtStream(String path) {
        try {
            long id = queryLong(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "album_id", path);
            if (id >= 0) {
                return MediaStoreHelper.openMediaStream(ContentUris.withAppendedId(albumArtUri, id));
            }
        } catch (Throwable tr) {
        }

        return null;
    }

    /**
     * counts.x counts files and counts.y counts folders. The constructor counts one entry of size
     * 0.
     */
    public static final class FolderSize {
        public final Point counts;
        public long totalSize;

        public FolderSize(boolean folder) {
            counts = new Point();
            addEntry(0, folder);
        }

        public final FolderSize addEntry(long size, boolean folder) {
            totalSize += size;
            if (folder) {
                counts.y++;
            } else {
                counts.x++;
            }
            return this;
        }
    }

    /**
     * Groups everything at least two levels below path by the first child folder's name. For
     * example, with path "/sdcard": offset is 8, and "/sdcard/Music/a.mp3" ends at the '/' after
     * "Music", giving the key "Music". For "/", the offset is 1.
     */
    @TargetApi(11)
    public static Map<String, FolderSize> folderSizes(String path) {
        Map<String, FolderSize> map = new HashMap<String, FolderSize>();
        if (!AndroidVersion.atLeastSdk11()) {
            return map;
        }
        Cursor cursor = null;

        try {
            Uri uri = MediaStore.Files.getContentUri("external");
            String[] projection = new String[]{"_data", "_size", "format"};
            cursor = CommonUtils.appContext.getContentResolver().query(uri, projection, "_data LIKE ?",
                    new String[]{path + "/%/%"}, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = path.lastIndexOf('/');
                int offset = (path.length() == 1 ? "" : path).length() + 1;
                do {
                    String folder = cursor.getString(0);
                    int stop = folder.indexOf('/', folder.indexOf('/', (index + 1)) + 1);
                    if (stop < 0) {
                        stop = folder.length();
                    }
                    folder = folder.substring(offset, stop);
                    long dataLen = cursor.getLong(1);
                    boolean dir = cursor.getInt(2) == 12289;
                    FolderSize fs = map.get(folder);
                    map.put(folder, fs != null ? fs.addEntry(dataLen, dir) : new FolderSize(dir));
                } while (cursor.moveToNext());
            }
        } catch (Throwable tr) {
            DebugLog.logErrorFormat("MediaHelper", "FOLDER_SIZE", PathUtils.describeError(tr));
        } finally {
            CommonUtils.closeCursor(cursor);
        }

        return map;
    }

    /**
     * Builds one "(col==?)" term per set entry, joined by OR when including or "(col!=?)" joined
     * by AND when excluding. One argument is added per term, in set order. With an empty set,
     * lastIndexOf returns -1 and the result is an empty string.
     */
    private static String buildExtensionClause(final Set<String> set, String col, boolean include, final List<String> args) {
        StringBuilder t = new StringBuilder();
        String e = "(" + col + (include ? "==" : "!=") + "?) " + (include ? "OR" : "AND") + " ";

        for (final String ext : set) {
            t.append(e);
            args.add(ext);
        }

        return t.substring(0, t.lastIndexOf(")") + 1);
    }

    /**
     * Builds a "(format!=12289) AND (...)" clause, so folders never match. Each extension becomes
     * a LIKE "%.ext" test against lowercol, joined by OR when including and AND when excluding.
     * Because lowercol holds only 7 characters, an extension longer than 6 characters can never
     * match. For example, "%.snappy" needs 8 characters.
     */
    private static String buildLowerColClause(final Set<String> set, boolean include, List<String> args) {
        StringBuilder t = new StringBuilder();
        t.append("(format!=12289) AND (");

        // The loop adds a term while i is 25 or less, so at most 26 extensions from the set are
        // used, taken in the set's insertion order. Later entries in the set are ignored, and
        // their arguments are never added.
        final int n = 25;
        final String c = LOWER_COL;

        int i = 0;

        for (final String ext : set) {
            if (i > n) {
                break;
            }
            t.append("(" + c + (include ? " LIKE " : " NOT LIKE ") + "?)" + " " + (include ? "OR" : "AND") + " ");
            args.add("%." + ext);
            i++;
        }

        // Cuts everything after the last ')' to drop the trailing " OR " or " AND ", then closes
        // the group opened after the folder test.
        return t.substring(0, t.lastIndexOf(")") + 1) + ")";
    }

    public static boolean isMixContentUri(String url) {
        return (url + "/").startsWith("content://mix/");
    }

    /**
     * Rewrites media_type before deleting. The result comes only from the delete count.
     */
    @TargetApi(11)
    public static boolean deleteMediaUri(Uri uri) {
        try {
            if (AndroidVersion.atLeastSdk11() && uri != null) {
                ContentValues values = new ContentValues();
                values.put("media_type", 1);
                CommonUtils.appContext.getContentResolver().update(uri, values, null, null);
                return CommonUtils.appContext.getContentResolver().delete(uri, null, null) > 0;
            }
        } catch (Exception ig) {
            DebugLog.logErrorTag("MediaHelper", PathUtils.getErrorMessage(ig));
        }

        return false;
    }

    /**
     * Trash and app categories are built in memory. The all-files and folder categories go through
     * queryCategory. Every other category queries its table on the external volume.
     */
    public final Cursor queryMedia(int category, SortPrefs.SortOptions so, String filter, int filterMode, String ext, int limit) {
        if (category == 4194304) {
            return buildItemCursor(so, filter, filterMode, ext, new RecycleHelper().flattenItems(), category, limit);
        }
        if (category != 2097152 && category != 16777216 && category != 33554432) {
            if (category != 8192 && category != 8388608) {
                return queryCategoryTable(category, so, filter, filterMode, "EXTERNAL", ext, limit);
            }
            return queryCategory(category, so, filter, filterMode, "EXTERNAL", ext, limit);
        }
        return buildItemCursor(so, filter, filterMode, ext, PackageHelper.listInstalledApks(category), category, limit);
    }

}
