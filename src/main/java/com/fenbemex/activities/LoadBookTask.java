/*
 * Runs off the UI thread to prepare a book. It resolves the file item from the path, trying a
 * stream entry first and then the archive resolver, then sets the title, MIME type and extension
 * and picks a reader. For an addon reader it copies a non-local file to a local one, and it reads
 * saved page values from preferences. It then posts CreateDocumentTask to the UI thread. Any
 * exception is logged, shows a failure toast and finishes the activity.
 */
package com.fenbemex.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import app.util.AppUtils;
import app.util.CommonUtils;
import app.util.DebugLog;
import app.util.MimeTypes;
import app.util.PathUtils;
import com.fenbemex.ProgressListener;
import com.fenbemex.addons.AddonRegistry;
import com.fenbemex.addons.Reader;
import com.fenbemex.provider.ArchiveResolver;
import com.fenbemex.stream.server.StreamServer;
import com.fenbemex.test.R;

final class LoadBookTask implements Runnable {
    private final EBookReaderActivity activity;
    private final Intent intent;
    private final String path;

    LoadBookTask(EBookReaderActivity eBookReaderActivity, String path, Intent intent) {
        this.activity = eBookReaderActivity;
        this.path = path;
        this.intent = intent;
    }

    @Override
    public final void run() {
        StringBuilder stringBuilder;
        SharedPreferences preferences;
        Thread currentThread = Thread.currentThread();
        try {
            // Cleared first, so values from an earlier book don't survive if this load fails
            // part-way.
            this.activity.item = null;
            this.activity.filePath = null;
            if (this.path.startsWith(StreamServer.baseUrl)) {
                // Streamed items are looked up by the id held in the parent path segment
                this.activity.item = StreamServer.getInstance().getStream(CommonUtils.parseInt(PathUtils.getFileName(AppUtils.getParentPath(this.path))));
            }
            if (this.activity.item == null) {
                // Used when the path isn't a stream URL or the stream lookup gave null; a null
                // from resolveNoCreate would throw here and reach the catch.
                this.activity.item = ArchiveResolver.resolveNoCreate(this.path).getFileInfo(this.path);
            }
            this.activity.title = EBookReaderActivity.resolveTitle(this.intent, this.activity.item);
            // The title update must run on the UI thread; loading carries on here without waiting
            // for it.
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    LoadBookTask.this.activity.updateTitle();
                }
            });
            // filePath holds the item's path here; later steps read it as the file
            // location.
            this.activity.filePath = this.activity.item.path;
            // An intent type wins over the item's own type; for example, an intent typed
            // application/pdf on an item typed text/plain keeps application/pdf.
            this.activity.mimeType = this.intent.getType() != null ? this.intent.getType() : this.activity.item.getMimeType();
            // An empty or wildcard type gives nothing to go on, so the type is derived from the
            // item's extension; otherwise the extension is derived from the type.
            if (TextUtils.isEmpty(this.activity.mimeType) || this.activity.mimeType.equals("*/*")) {
                this.activity.extension = this.activity.item.extension;
                this.activity.mimeType = MimeTypes.getMimeType(this.activity.extension);
            } else {
                this.activity.extension = MimeTypes.getExtension(this.activity.mimeType);
            }
            DebugLog.logDebugTag("EBookReaderActivity", "Extension: " + this.activity.extension + ", MimeType: " + this.activity.mimeType);
            this.activity.reader = new Reader();
            // Built-in extensions come first; pdf needs the addon installed, and any other
            // extension finishes the activity with no toast.
            if (this.activity.ebookExtensions.contains(this.activity.extension)) {
                this.activity.reader.useBuiltin = true;
            } else if ("pdf".equalsIgnoreCase(this.activity.extension)) {
                // Without the pdf addon, the install prompt is shown and the reader is nulled
                // before finishing, so no document gets created.
                if (!AddonRegistry.pdfAddon.isInstalled((PackageInfo) null)) {
                    AddonRegistry.pdfAddon.showInstallPrompt();
                    this.activity.reader = null;
                    this.activity.finish();
                    return;
                }
            } else {
                this.activity.finish();
                return;
            }
            // Only an addon reader needs a local copy: for a non-local path, filePath becomes the
            // path of the file made by toFileWithSuffix.
            if (!(this.activity.reader.useBuiltin || PathUtils.isLocalPath(this.activity.filePath))) {
                this.activity.filePath = this.activity.item.toFileWithSuffix((String) null, (ProgressListener) null).getPath();
            }
            preferences = this.activity.getPreferences(Context.MODE_PRIVATE);
            // Keys are the prefix plus the item's hashKey: hashKey 42 gives PAGE42 and POS42, and
            // a book with no saved values reads 0 for both.
            stringBuilder = new StringBuilder("PAGE");
            stringBuilder.append(this.activity.item.hashKey);
            this.activity.pageCount = preferences.getInt(stringBuilder.toString(), 0);
            stringBuilder = new StringBuilder("POS");
            stringBuilder.append(this.activity.item.hashKey);
            this.activity.currentPage = preferences.getInt(stringBuilder.toString(), 0);
            // An interrupted thread returns without creating the document and without finishing
            // the activity.
            if (!currentThread.isInterrupted()) {
                this.activity.runOnUiThread(new CreateDocumentTask(this.activity));
                return;
            }
            return;
        } catch (Exception e) {
            DebugLog.logErrorException("EBookReaderActivity", e);
            AppUtils.postToast(Integer.valueOf(R.string.failed));
            this.activity.finish();
        }
    }
}
