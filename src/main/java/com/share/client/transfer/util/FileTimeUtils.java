package com.share.client.transfer.util;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

/**
 * File operations of the transfer tasks on the Uris they save to and send from: file: Uris, the
 * kind the tasks are given, each standing for the local path it names.
 */
public final class FileTimeUtils {

    private FileTimeUtils() {
    }

    private static File toFile(Uri uri) {
        return new File(uri.getPath());
    }

    /** The Uri of name inside the folder parent; name may hold further '/'-separated folders. */
    public static Uri resolveUri(Context context, Uri parent, String name) {
        return Uri.fromFile(new File(toFile(parent), name));
    }

    public static Uri getParentUri(Context context, Uri uri) {
        return Uri.fromFile(toFile(uri).getAbsoluteFile().getParentFile());
    }

    public static String getFileName(Context context, Uri uri) {
        return toFile(uri).getName();
    }

    public static boolean exists(Context context, Uri uri) {
        return toFile(uri).exists();
    }

    public static long getSize(Context context, Uri uri) {
        return toFile(uri).length();
    }

    /** Milliseconds since the epoch, or 0 when the file does not exist. */
    public static long getLastModified(Context context, Uri uri) {
        return toFile(uri).lastModified();
    }

    public static boolean setLastModified(Context context, Uri uri, long time) {
        return toFile(uri).setLastModified(time);
    }

    /**
     * Free bytes on the volume that holds the Uri, measured at its nearest existing folder, or -1
     * when no part of the path exists.
     */
    public static long getFreeSpace(Context context, Uri uri) {
        for (File f = toFile(uri).getAbsoluteFile(); f != null; f = f.getParentFile()) {
            if (f.exists()) {
                return f.getUsableSpace();
            }
        }
        return -1;
    }

    public static boolean mkdirs(Context context, Uri uri) {
        return toFile(uri).mkdirs();
    }

    public static boolean createDirectory(Context context, Uri uri) {
        return toFile(uri).mkdirs();
    }

    /**
     * Makes the folders above the Uri and tells whether the file is already there to be written;
     * when it is not, createFile makes it.
     */
    public static boolean prepareFile(Context context, Uri uri) {
        File file = toFile(uri).getAbsoluteFile();
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        return file.isFile();
    }

    /** Makes an empty file, with the folders above it; false when it cannot be made. */
    public static boolean createFile(Context context, Uri uri) {
        File file = toFile(uri).getAbsoluteFile();
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try {
            return file.createNewFile();
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean delete(Context context, Uri uri) {
        return toFile(uri).delete();
    }

    /** Renames the file within its folder. */
    public static boolean rename(Context context, Uri uri, String newName) {
        File file = toFile(uri).getAbsoluteFile();
        return file.renameTo(new File(file.getParentFile(), newName));
    }
}
