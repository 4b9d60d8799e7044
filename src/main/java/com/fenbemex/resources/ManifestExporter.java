/*
 * Turns an APK's manifest into XML text rendered for the French locale and opens it in the app's
 * content viewer. It runs as a progress-dialog action. It parses through ApkManifestSource, writes
 * the XML to a temp file named by the APK's hash key, then attaches that file as text/xml to an
 * intent for ContentViewerActivity.
 */
package com.fenbemex.resources;

import app.util.AppUtils;
import app.util.CommonUtils;
import app.util.IntentUtils;
import app.util.StreamUtils;
import app.util.UriUtils;

import android.app.Activity;
import android.content.Intent;

import com.fenbemex.ProgressDialogHelper.ProgressAction;
import com.fenbemex.ProgressListener;
import com.fenbemex.activities.ContentViewerActivity;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.fileio.ContentRequest;
import app.charset.Charsets;
import com.fenbemex.resources.PackageHelper.ApkManifestSource;
import com.fenbemex.provider.FileSystemProvider;
import com.fenbemex.test.R;

import java.io.File;
import java.util.Locale;

final class ManifestExporter implements ProgressAction {
    private final Activity activity;
    private final FileInfo item;

    ManifestExporter(final FileInfo item, final Activity activity) {
        this.item = item;
        this.activity = activity;
    }

    @Override
    public final void execute(final ProgressListener progressListener) {
        final FileInfo item = this.item;
        final Activity activity = this.activity;
        try {
            final ApkManifestSource apkManifestSource = new ApkManifestSource(item, false);
            final Locale french = Locale.FRENCH;
            // A source that was built for a different locale has its parsed tree, root and loaded
            // flag reset, so load() parses again for French.
            if (!CommonUtils.equalsNullSafe(apkManifestSource.locale, french)) {
                apkManifestSource.locale = french;
                apkManifestSource.xmlTree = null;
                apkManifestSource.xmlRoot = null;
                apkManifestSource.loaded = false;
            }
            final File file = new File(AppUtils.getTempPath(), "manifest-" + apkManifestSource.apkInfo.hashKey + ".xml");
            // A file already written for this hash key is reused as it is, and parsing and writing
            // are skipped.
            if (!file.exists()) {
                apkManifestSource.load();
                StreamUtils.copyStream(new ContentRequest(CommonUtils.toBytes(apkManifestSource.xmlTree, Charsets.UTF_8)), FileSystemProvider.openOutputStream(file, false), item.getProviderType());
            }
            final FileInfo fileInfo = FileSystemProvider.toFileInfo(file);
            final Intent intent = new Intent(activity, ContentViewerActivity.class);
            IntentUtils.attachFile(intent, fileInfo, UriUtils.toUri(fileInfo.path), "text/xml");
            IntentUtils.startIntent(activity, intent);
        }
        catch (Exception ex) {
            // Any failure in parsing, writing or starting the viewer ends in a failed toast, and
            // no exception leaves the method.
            AppUtils.showToast(activity, Integer.valueOf(R.string.failed));
        }
    }
}
