package com.fenbemex;

import com.fenbemex.fileinfo.FileInfo;

/**
 * Callbacks of a long file operation. Every callback does nothing by default, so a listener
 * overrides only the ones it needs, and a plain instance can be passed where none are needed.
 */
public class ProgressListener {
    /** Set when the item being sent is an image, for services that make a thumbnail of it. */
    public boolean isImage;

    /**
     * Bytes moved since the last call (or a position, as the caller documents) out of total; a
     * total of 0 or less is unknown.
     */
    public void onProgress(long progress, long total) throws InterruptedException {
    }

    /** An item is about to be worked on. */
    public void onProgressPath(String path, boolean directory) {
    }

    /**
     * An item is about to be written at path. Returns the path to write it to instead, or an
     * empty one to skip it; by default the path is kept.
     */
    public String onProgressPath(String path, boolean directory, long size, long extraSize) throws InterruptedException {
        return path;
    }

    /**
     * The item is to be written at path, where something is already. Sets result.path to the path
     * to write it to (empty to skip it) and returns the choice made (2 replaces what is there); by
     * default the path is kept.
     */
    public int onFileExists(FileInfo item, String path, com.fenbemex.resources.TaskTypes.ExistsResult result) {
        result.path = path;
        return 0;
    }

    /** An item was written at path. */
    public void onProgressDone(String path, boolean directory) {
    }

    /** An item was written at path, with its size and extra size. */
    public void onProgressDone(String path, boolean directory, long size, long extraSize) {
    }

    /** An item was created or found. */
    public void onProgressFi(FileInfo item) {
    }

    /** The operation ended: null or empty on success, else the error message. */
    public void onFinished(String error) {
    }
}
