/*
 * Loads one file into the viewer activity's web view on a background thread, and picks how to
 * render it from the file's extension and mime type. It first looks up the file info and title and
 * writes them into the activity's fields. It then posts updateViews to the UI thread and stops if
 * the thread has been interrupted. Each branch reads the file through the item's stream and passes
 * the web view either a proxy URL or inline data, then returns. Any throwable is logged and
 * replaced by a small HTML page showing the failure text.
 */
package com.fenbemex.activities;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import axml.AxmlDecoder;
import axml.AxmlDetector;

import com.fenbemex.ProgressListener;
import com.fenbemex.addons.AddonRegistry;
import com.fenbemex.fileio.BufferedFileInput;
import com.fenbemex.provider.FileOperations;
import com.fenbemex.provider.FileSystemProvider;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.test.R;
import com.fenbemex.widgets.MiWebView;

import mhtml.MhtmlParser;

import errors.AppException;

import app.chm.ChmStartPageFinder;
import app.geo.GeoPlace;
import formats.geo.KmlParser;
import app.garlenex.MaffIndexFinder;

import java.io.InputStream;
import java.util.List;
import java.util.Locale;

import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import app.util.AppUtils;
import app.util.DebugLog;
import app.util.MimeTypes;
import util.LnkParser;
import app.util.StreamUtils;
import app.util.UriUtils;

/**
 * run writes item, title, mimeType, text, file, pages and path onto the activity, so those
 * activity fields are filled in by this task and not by whoever creates it.
 */
final class ContentLoadTask implements Runnable {
    private final ContentViewerActivity activity;
    private final String path;
    private final Intent intent;

    ContentLoadTask(ContentViewerActivity activity, String path, Intent intent) {
        this.activity = activity;
        this.path = path;
        this.intent = intent;
    }

    @Override
    public final void run() {
        final ContentViewerActivity self = activity;
        final String filePath = path;
        final Intent intent = this.intent;
        // Captured here so that the interrupt check after the title update tests the thread that
        // is running this task.
        final Thread thread = Thread.currentThread();
        try {
            // A null lookup is turned into an exception so the catch block shows the failure page
            // instead of going on with no file.
            self.item = FileOperations.findInfo(filePath);

            if (self.item == null) {
                throw new NullPointerException("Couldn't read the file!");
            }

            self.title = ContentViewerActivity.resolveTitle(intent, self.item);
            // Posting updateViews before the content is read lets the title appear while the
            // possibly slow load below is still running.
            self.runOnUiThread(self::updateViews);

            // This is the only interrupt check: an interrupted thread keeps the title update but
            // skips loading the content.
            if (thread.isInterrupted()) {
                return;
            }

            // An explicit type on the intent takes priority over the type derived from the file.
            self.mimeType = intent.getType() != null ? intent.getType() : self.item.getMimeType();

            if (!TextUtils.isEmpty(self.mimeType) && !self.mimeType.equals("*/*")) {
                self.text = MimeTypes.getExtension(self.mimeType);
            } else {
                self.text = self.item.extension;
                self.mimeType = MimeTypes.getMimeType(self.text);
            }

            DebugLog.logDebugTag("ContentViewerActivity",
                    "Extension: " + self.text + ", MimeType: " + self.mimeType);

            if (self.text == null) {
                DebugLog.logErrorTag("ContentViewerActivity", self.mimeType + " unknown!");
                AppUtils.postToast(ResourceHelper.getText(R.string.failed));
                self.finish();
            }

            // Switching the mime type to text/html matters further down, because the plain-text
            // branch skips text/html.
            if ("php".equalsIgnoreCase(self.text)) {
                self.mimeType = "text/html";
            }

            if ("kml".equalsIgnoreCase(self.text)) {
                // The placemarks are parsed with a non-validating pull parser, and the null
                // encoding lets the parser detect the encoding from the stream.
                InputStream is = self.item.openStream(0L);
                KmlParser parser = new KmlParser();
                XmlPullParserFactory xmlPullParserFactory;
                xmlPullParserFactory = XmlPullParserFactory.newInstance();
                xmlPullParserFactory.setValidating(false);
                XmlPullParser pp = xmlPullParserFactory.newPullParser();
                pp.setInput(is, null);
                List<GeoPlace> gList = parser.parse(pp);

                // We build a google Map URL
                StringBuilder sb = new StringBuilder();

                sb.append("https://maps.google.com/maps?f=d&hl=en");

                // With at least one place, the first place becomes the start address as
                // latitude,longitude. For example, latitude 48.5 and longitude 9.25 give
                // "&saddr=48.5,9.25". With no places, neither address is added.
                if (gList.size() > 0) {
                    sb.append("&saddr=");
                    sb.append(Double.toString((gList.get(0).coordinates.latitude)));
                    sb.append(",");
                    sb.append(Double.toString(gList.get(0).coordinates.longitude));
                }

                // With two or more places the last one becomes the destination, also written in
                // plain degrees.
                if (gList.size() >= 2) {

                    sb.append("&daddr=");

                    sb.append(Double.toString((gList.get(gList.size() - 1).coordinates.latitude)));
                    sb.append(",");
                    sb.append(Double.toString(gList.get(gList.size() - 1).coordinates.longitude));
                }

                sb.append("&ie=UTF8&0&om=0&output=kml");

                String url = sb.toString();
                // The current time in milliseconds makes each load of the same file produce a
                // different URL string.
                url += "&dummy=" + System.currentTimeMillis();

                // Like the other URL branches, the finished address goes through the proxy URL
                // helper before the web view loads it.
                url = UriUtils.toProxyUrl(url);

                self.webView.loadUrlWithEncoding(url, self.charset.name());

                return;

            } else if ("chm".equalsIgnoreCase(self.text)) {
                // CHM needs the archive addon. Without it the user sees the install prompt, and
                // the thrown exception sends control to the failure page.
                if (AddonRegistry.archiveAddon.isInstalled((PackageInfo) null)) {
                    final String rel = ChmStartPageFinder.findStartPage(self.item,
                            self.charset.name(), self.fileCache);
                    self.webView.loadUrlWithEncoding(UriUtils.toProxyUrl(rel), self.charset.name());
                } else {
                    AddonRegistry.archiveAddon.showInstallPrompt();
                    throw new AppException("Archive addon not found!");
                }
                return;
            } else if ("application/x-maff".equals(self.mimeType)) {
                // The MAFF index lookup always reads with UTF-8, while the resulting page loads in
                // the activity's charset.
                final String ref = MaffIndexFinder.findIndexFile(self.item, "UTF-8", self.fileCache);
                self.webView.loadUrlWithEncoding(UriUtils.toProxyUrl(ref), self.charset.name());
                return;
            } else if ("text/markdown".contains(self.mimeType)) {
                // The whole markdown source is read as one string in the activity's charset; a
                // null result is rendered as empty text below.
                final String content = StreamUtils.readString(self.item.openStream(0L),
                        self.charset, 16 * 1024);

                final MiWebView web = self.webView;
                final StringBuilder sb = new StringBuilder();
                // The file name is HTML-escaped so characters such as < or & in it cannot break
                // the title markup.
                sb.append("<html><head><title>").append(TextUtils.htmlEncode(self.item.getName())).append("</title>");
                sb.append("</head><body>");

                // CommonMark turns the text into HTML: blocks, inline spans, link references.
                sb.append(HtmlRenderer.builder().build().render(Parser.builder().build().parse(content == null ? "" : content)));
                sb.append("</body></html>");

                web.loadDataWithBaseURL("md://", sb.toString(), "text/html", self.charset.name(), null);
                return;
            } else if (self.htmlExtensions.contains(self.text)) {
                // For HTML-like files, the item's local target file is cleared first and
                // MhtmlParser then writes the split parts there. Its parts become the activity's
                // pages, and its root text loads with rootUrl as both the base URL and the history
                // URL.
                self.file = self.item.toFileWithSuffix((String) null, (ProgressListener) null);
                FileSystemProvider.deleteRecursive(self.file);

                final MhtmlParser converter = new MhtmlParser(self.item.openStream(0L), self.file);
                converter.parse(self.charset);
                self.pages = converter.parts;

                self.webView.loadDataWithBaseURL(converter.rootUrl, converter.textContent,
                        "text/html",
                        self.charset.name(),
                        converter.rootUrl);

                return;
            } else if ("lnk".equalsIgnoreCase(self.text)) {
                // A shortcut file is read fully into memory, parsed, and shown as three plain-text
                // lines: target path, directory flag and local flag.
                final byte[] data = StreamUtils.readAllBytes(self.item.openStream(0L), self.item.getProviderType(), 0L, true);
                final LnkParser lnk = new LnkParser(data);
                final StringBuilder sb = new StringBuilder();
                sb.append("Path: ").append(lnk.getTarget()).append('\n');
                sb.append("Dir: ").append(lnk.isDirectory).append('\n');
                sb.append("Local: ").append(lnk.local);
                self.webView.loadDataWithBaseURL(null, sb.toString(), "text/plain", self.charset.name(), null);

                return;
            } else if ("xml".equalsIgnoreCase(self.text)) {
                // The same wrapped stream is used first for detection and then for reading.
                // Detection runs only when the length fits in an int, because it receives the
                // length cast to int.
                final BufferedFileInput auto = new BufferedFileInput(self.item.openStream(0L));
                if (self.item.length() < Integer.MAX_VALUE && AxmlDetector.isBinaryXml(auto, (int) self.item.length())) {
                    final byte[] data = StreamUtils.readAllBytes(auto, self.item.getProviderType(), 0L, true);
                    // The decoded text is stored in the activity's path field, and ShareTask
                    // writes that field to a temporary file when sharing.
                    self.path = AxmlDecoder.decode(data, Locale.US);
                    self.webView.loadDataWithBaseURL(null, self.path, self.mimeType, self.charset.name(), null);
                } else {
                    self.webView.loadDataWithBaseURL(null, StreamUtils.readString(auto, self.charset, 4096), self.mimeType, self.charset.name(), null);
                }
                return;
            } else if (!self.mimeType.equalsIgnoreCase("text/html") && MimeTypes.isText(self.text)) {
                // For text other than HTML on a legacy web view, files over 1 MiB (1,048,576
                // bytes) load through a proxy URL. Smaller files, or any size on a newer web view,
                // are passed inline as text/plain.
                if (MiWebView.isLegacyWebView() && self.item.length() > 1024 * 1024) {
                    self.webView.loadUrlWithEncoding(UriUtils.toProxyUrl(self.item.path), self.charset.name());
                    return;
                }

                final String data = StreamUtils.readTextBuffered(self.item.openStream(0L), 16 * 1024);
                self.webView.loadDataWithBaseURL(null, data, "text/plain", self.charset.name(), null);
            } else {
                // The item is registered in fileCache under its path without the leading slash, so
                // "/sdcard/a.png" is stored as "sdcard/a.png".
                String relPath = self.item.path;
                if (relPath.startsWith("/")) {
                    relPath = relPath.substring(1);
                }
                self.fileCache.put(relPath, self.item);

                if (MiWebView.isLegacyWebView()) {
                    self.webView.loadUrlWithEncoding(UriUtils.toProxyUrl(self.item.path), self.charset.name());

                } else {

                    // Items of type 16384 are shown through a minimal page whose img tag points at
                    // the escaped path, based at the item URI. Other items are read as text and
                    // loaded with their proxied URI as the base URL and the history URL.
                    if (self.item.type == 16384) {
                        String urlx = self.item.getUri().toString();

                        String dataIndex = "<html><head></head><body><img src=\"" + TextUtils.htmlEncode(self.item.path)
                                + "\"></body></html>";
                        self.webView.loadDataWithBaseURL(urlx, dataIndex, "text/html", self.charset.name(), "");
                    } else {
                        final String data = StreamUtils.readString(self.item.openStream(0L), self.charset, 16 * 1024);

                        final String url = UriUtils.toProxyUrl(self.item.getUri().toString());
                        self.webView.loadDataWithBaseURL(url, data, self.mimeType, self.charset.name(), url);
                    }
                }
            }
        } catch (final Throwable e) {
            // Every failure ends here, including the exceptions thrown on purpose above and any
            // parse errors. The localized failure text becomes both the title and the body, with
            // about:blank as the history URL.
            DebugLog.logErrorException("ContentViewerActivity", e);
            final String msg = AppUtils.toErrorText(ResourceHelper.getText(R.string.failed));
            self.webView.loadDataWithBaseURL(null, "<html><head><title>" + msg + "</title></head><body>" + msg
                    + "</body></html>", "text/html", self.charset.name(), "about:blank");
        }
    }
}
