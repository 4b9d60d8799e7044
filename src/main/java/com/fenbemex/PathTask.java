package com.fenbemex;

import com.fenbemex.provider.ArchiveResolver;

/**
 * Refreshes the token of the explorer for a path, ignoring errors.
 */
final class PathTask implements Runnable {
    private final String path;

    PathTask(String path) {
        this.path = path;
    }

    @Override
    public final void run() {
        try {
            // Any failure, including a null from lookup, is swallowed so a background refresh
            // never crashes the posting thread.
            ArchiveResolver.lookup(path).refreshToken();
        } catch (Exception e) {
            /* Ignored */
        }
    }
}
