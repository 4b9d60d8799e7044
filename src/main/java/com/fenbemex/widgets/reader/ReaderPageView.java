/*
 * Shows one book page in a MiWebView inside a FrameLayout and lets links and resource requests in
 * that page reach the book behind it. load() builds the web view and its scroll thumb, stores the
 * BookPager and source, and then calls loadContent(). loadContent() does nothing until load() has
 * created webView. It uses a charset-aware URL load on legacy web views, an img wrapper for files
 * of type 16384, and otherwise the file's text read as UTF-8. The inner ResourceInterceptor serves
 * HtmlExplorerFs and EpubParser.EpubBook sources: it turns in-book links into BookPager.loadPage
 * calls and maps requested paths to FileInfo objects.
 */
package com.fenbemex.widgets.reader;

import app.epub.EpubParser;
import app.util.CommonUtils;
import app.util.PathUtils;
import app.util.StreamUtils;
import app.util.UriUtils;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.charset.Charsets;

import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.provider.HtmlExplorerFs;
import com.fenbemex.resources.SizeUtils;
import com.fenbemex.widgets.MiWebView;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayDeque;

public final class ReaderPageView extends FrameLayout {
    MiWebView webView;
    boolean loaded;
    private Object source;
    private BookPager pageListener;
    private Charset charset = Charsets.UTF_8;

    public ReaderPageView(Context context) {
        super(context);
    }

    /**
     * Stops the current load and clears history and cache, including disk cache. It does nothing
     * before load() has created the web view.
     */
    public void clearWebView() {
        if (webView != null) {
            webView.stopLoading();
            webView.clearHistory();
            webView.clearCache(true);
        }
    }

    /**
     * Each call creates a new MiWebView and adds it and its thumb as children. The stored pager
     * and source are what ResourceInterceptor later uses. loaded becomes true only after
     * loadContent has been called.
     */
    public void load(BookPager pageListener, Object source, String url, FileInfo file, MiWebView.WebEventListener event) {
        this.pageListener = pageListener;
        this.source = source;

        webView = new MiWebView(getContext());
        webView.setWebViewClient(new ResourceInterceptor());
        webView.setOnEventListener(event);
        webView.setCustomSkin(true);
        super.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The thumb is right-aligned, wraps its content in width and is SizeUtils.barHeight tall.
        FrameLayout.LayoutParams scrollLp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, SizeUtils.barHeight, Gravity.RIGHT);
        scrollLp.setMargins(0, 0, 0, 0);
        super.addView(webView.attachScrollThumb(null, true), scrollLp);

        loadContent(url, file);
        loaded = true;
    }

    public void loadContent(String url, FileInfo file) {
        if (webView != null) {
            // The converted URL serves both as the load URL and as the base URL, so relative
            // references in the page resolve against it.
            url = UriUtils.toUrl(url);
            if (MiWebView.isLegacyWebView()) {
                webView.loadUrlWithEncoding(url, charset.name());
            } else if (file.type == 16384) {
                // Escape the path so it cannot leave the src attribute
                String imagePath = String.valueOf(file.path).replace("&", "&amp;").replace("\"", "&quot;");
                webView.loadDataWithBaseURL(url, "<html><head></head><body><img src=\"" + imagePath + "\"></body></html>", "text/html", "utf-8", url);
            } else {
                // If reading throws IOException, the exception is dropped and the literal text
                // "null" is loaded as the page.
                String content = "null";
                try {
                    content = StreamUtils.readTextCharset(file.openStream(0L), "utf-8");
                } catch (IOException e) {
                }
                webView.loadDataWithBaseURL(url, content, "text/html", "utf-8", url);
            }
        }
    }

    public MiWebView getWebView() {
        return webView;
    }

    final class ResourceInterceptor extends MiWebView.MiWebViewClient {
        /**
         * Strips one leading slash, so "/link/5" becomes "link/5". Other URLs pass through
         * unchanged.
         */
        private String handleUrl(String url) {
            return url.startsWith("/") ? url.substring(1) : url;
        }

        /**
         * Splits on forward or back slashes, skips empty and "." segments, and pops a segment for
         * each "..". It returns null when ".." would climb past the start. For example,
         * "a/./b/../c" gives "a/c" and "../x" gives null, so the joined path never climbs above
         * rootItem.path.
         */
        private String normalizeRelative(String path) {
            ArrayDeque<String> parts = new ArrayDeque<>();
            for (String part : path.split("[/\\\\]")) {
                if (part.isEmpty() || part.equals(".")) {
                    continue;
                }
                if (part.equals("..")) {
                    if (parts.isEmpty()) {
                        return null;
                    }
                    parts.removeLast();
                } else {
                    parts.addLast(part);
                }
            }
            StringBuilder sb = new StringBuilder();
            for (String part : parts) {
                if (sb.length() > 0) {
                    sb.append('/');
                }
                sb.append(part);
            }
            return sb.toString();
        }

        @Override
        public boolean shouldBlockUrl(String url, String baseUrl) {

            url = handleUrl(url);
            if (source instanceof HtmlExplorerFs) {
                int pos = -1;
                HtmlExplorerFs m = (HtmlExplorerFs) source;
                // For "link/<n>" URLs the last path segment is parsed as a number and mapped to a
                // page index by the explorer. For example, "link/7" leads to getPageIndex(7). A
                // negative result leaves pos below 0, so the method returns false.
                if (m.explorer != null && url.startsWith("link/")) {
                    String f = "/" + url;
                    String name = PathUtils.getFileName(f);
                    int idx = CommonUtils.parseInt(name);
                    pos = m.explorer.getPageIndex(idx);
                }

                if (pos >= 0) {
                    baseUrl = handleUrl(baseUrl);
                    pageListener.loadPage(pos, baseUrl);
                    return true;
                }
            } else if (source instanceof EpubParser.EpubBook) {
                // Only local paths are looked up. The href resolved by the book must name a known
                // item before the spine is searched.
                if (PathUtils.isLocalPath(url)) {
                    EpubParser.EpubBook m = (EpubParser.EpubBook) source;
                    String href = m.resolveHref(url);
                    EpubParser.EpubResource res = m.itemsByPath.get(href);
                    if (res != null) {
                        int idx = 0;
                        for (EpubParser.EpubResource spine : m.spine) {
                            // Picks the first spine entry whose path with "#" appended starts with
                            // href, and idx counts spine entries so that entry's index becomes the
                            // page to load.
                            if ((spine.path + "#").startsWith(href)) {
                                baseUrl = handleUrl(baseUrl);
                                pageListener.loadPage(idx, baseUrl);
                                return true;
                            }
                            idx++;
                        }
                    }
                }
            }
            return false;
        }

        @Override
        public FileInfo findFileByPath(String url) {

            url = handleUrl(url);
            if (source instanceof EpubParser.EpubBook) {
                EpubParser.EpubBook m = (EpubParser.EpubBook) source;
                String href = m.resolveHref(url);
                EpubParser.EpubResource res = m.itemsByPath.get(href);
                return res != null ? res.file : null;
            }
            if (source instanceof HtmlExplorerFs) {
                HtmlExplorerFs hf = (HtmlExplorerFs) source;
                String relative = normalizeRelative(url);
                if (relative == null) {
                    return null;
                }
                // For example, root "/books/x" and url "img/../pic.png" give "/books/x/pic.png".
                return FileInfo.create(hf, hf.rootItem.path + "/" + relative
                        , false);
            }
            return null;
        }
    }

}
