/*
 * Builds a search URI from a starting folder and every search-form value, then passes its string
 * form to the callback. DelayedProgressCallback creates it and posts it to run later on the view's
 * UI handler.
 */
package com.fenbemex.resources;

import app.util.SettingKeys;
import app.util.UriUtils;
import com.fenbemex.provider.ArchiveResolver;
import com.fenbemex.widgets.PageGridView;

final class SearchUrlRunnable implements Runnable {

    private final PageGridView view;
    /**
     * This is the folder the search starts from. It must be non-null because run compares it with
     * "/".
     */
    private final String path;
    private final String text;
    private final String replaceText;
    private final boolean recursive;
    private final int mode;
    private final long before;
    private final long after;
    private final long bigger;
    private final long smaller;
    private final boolean content;
    private final boolean archive;
    private final SettingKeys.ArgsPredicate callback;

    SearchUrlRunnable(PageGridView view, String path, String text, String replaceText,
            boolean recursive, int mode, long before, long after, long bigger, long smaller,
            boolean content, boolean archive, SettingKeys.ArgsPredicate callback) {
        this.view = view;
        this.path = path;
        this.text = text;
        this.replaceText = replaceText;
        this.recursive = recursive;
        this.mode = mode;
        this.before = before;
        this.after = after;
        this.bigger = bigger;
        this.smaller = smaller;
        this.content = content;
        this.archive = archive;
        this.callback = callback;
    }

    public final void run() {
        String path = this.path;
        String text = this.text;
        String replaceText = this.replaceText;
        boolean recursive = this.recursive;
        int mode = this.mode;
        long before = this.before;
        long after = this.after;
        long bigger = this.bigger;
        long smaller = this.smaller;
        boolean content = this.content;
        boolean archive = this.archive;
        // A trailing slash is added to every folder except the root, so "/data" becomes "/data/"
        // while "/" stays "/" rather than "//". Each value becomes a query parameter: booleans are
        // written as "true" or "false", longs in decimal, and the mode is first turned into an
        // index by ArchiveResolver.modeToIndex. The view field is kept but never read here.
        this.callback.accept(UriUtils.toFileUri(!path.equals("/") ? path
                + "/" : path).buildUpon()
                .appendQueryParameter("text", text)
                .appendQueryParameter("replace", replaceText)
                .appendQueryParameter("recursively", String.valueOf(recursive))
                .appendQueryParameter("mode", String.valueOf(ArchiveResolver.modeToIndex(mode)))
                .appendQueryParameter("before", String.valueOf(before))
                .appendQueryParameter("after", String.valueOf(after))
                .appendQueryParameter("bigger", String.valueOf(bigger))
                .appendQueryParameter("smaller", String.valueOf(smaller))
                .appendQueryParameter("content", String.valueOf(content))
                .appendQueryParameter("archive", String.valueOf(archive)).build()
                .toString());
    }

}
