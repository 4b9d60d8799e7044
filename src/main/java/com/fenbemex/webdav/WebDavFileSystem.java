/*
 * Talks to a WebDAV server over HTTP through HttpBase, mapping file operations onto WebDAV
 * methods: PUT uploads, MKCOL creates folders, MOVE moves or renames, COPY copies, DELETE removes,
 * GET downloads and PROPFIND lists. Every path first goes through loadChildren, which drops user
 * info and turns dav/webdav schemes into http/https, and then through safeUri before a request is
 * built. Each call checks its response with throwIfFailed and closes the body, except download,
 * which hands the open response to its caller.
 */
package com.fenbemex.webdav;

import android.annotation.TargetApi;
import android.os.Build;
import android.text.TextUtils;

import app.util.AppUtils;
import app.util.CommonUtils;
import app.util.DebugLog;
import app.util.PathUtils;
import app.util.UriUtils;

import com.fenbemex.ProgressListener;
import com.fenbemex.fileinfo.FileInfoBase;
import com.fenbemex.fileio.Thumbnail;
import com.fenbemex.http.AccountProvider;
import com.fenbemex.http.Credentials;
import com.fenbemex.http.HttpBase;
import com.fenbemex.http.HttpResponse2;
import com.fenbemex.http.RequestBodies;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.resources.UriDatabase;
import com.fenbemex.test.R;

import errors.AuthException2;

import crypto.Crypto;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.internal.Util;

import org.w3c.dom.Element;

public final class WebDavFileSystem extends HttpBase {

    /**
     * When false, getMetadata skips the download and returns null.
     */
    private boolean lookupEnabled;

    public WebDavFileSystem(boolean lookupEnabled, Charset charset, boolean useSSL, String useragent, boolean followRedirect, String proxy) {
        super(charset, useSSL, useragent, followRedirect, proxy);
        this.lookupEnabled = lookupEnabled;
    }

    @Override
    public String getAccountName() {
        return "WebDav";
    }

    @Override
    public void login(String url, String user, String pass) throws AuthException2 {
        // Returns at once when already logged in, without replacing the stored credentials.
        if (isLoggedIn()) {
            return;
        }
        try {
            authCredentials = new Credentials(user, pass);
            // Any exception from setupProxy clears the credentials and is reported only as
            // AuthException2, without its cause.
            setupProxy(loadChildren(url));
        } catch (Exception e) {
            authCredentials = null;
            throw new AuthException2();
        }
    }

    // Removes the user info part and maps the dav/webdav schemes to http/https.
    private static String loadChildren(String d) {
        if (!TextUtils.isEmpty(UriUtils.parseUri(d).getUserInfo())) {
            int i = d.indexOf("@");
            if (i >= 0) {
                int s = d.indexOf("://") + 3;
                d = d.substring(0, s) + d.substring(i + 1, d.length());
            }
        }
        d = d.replace("webdavs://", "https://");
        d = d.replace("webdav://", "http://");
        d = d.replace("davs://", "https://");
        d = d.replace("dav://", "http://");
        return d;
    }

    @Override
    public FileInfoBase upload(String p, String f, long l, long cSize, InputStream is, boolean useMultiPart, ProgressListener progressListener) {
        p = loadChildren(p);
        String fullPath = AppUtils.joinPath(p, f);
        Request.Builder request = newRequest(safeUri(fullPath));
        // The body streams from is with the declared length l and reports progress to
        // progressListener.
        RequestBody body = RequestBodies.createBody(null, is, l, progressListener);
        request.method("PUT", body);
        HttpResponse2 response = executeRequest(request);
        throwIfFailed(response);
        // Stored account data is discarded after content changes; COPY and DELETE do the same.
        account = null;
        CommonUtils.closeQuietly(response.bodyStream);
        return null;
    }

    @Override
    public FileInfoBase getItem(String p, String f) {
        p = loadChildren(p);
        String url = AppUtils.joinPath(p, f);
        // The trailing slash, the zero Content-Length and the empty body form a collection create
        // at the joined path of p and f.
        Request.Builder request = newRequest(safeUri(url + "/"));
        request.header("Content-Length", "0");
        request.method("MKCOL", emptyBody);
        HttpResponse2 response = executeRequest(request);
        throwIfFailed(response);
        CommonUtils.closeQuietly(response.bodyStream);
        // Always null, so callers get no entry for the new folder.
        return null;
    }

    @Override
    public FileInfoBase getItemChecked(String p, String f, boolean isDir) {
        p = loadChildren(p);
        String fileName = PathUtils.getFileName(p);
        f = loadChildren(f);
        // Moves p into folder f under the same file name; for example, p ".../a/b.txt" and f
        // ".../c" give a destination of f joined with "b.txt".
        String dest = AppUtils.joinPath(f, fileName);
        // Directories get a trailing slash on both the source and the Destination header;
        // Overwrite "T" lets the server replace an existing target.
        String slash = isDir ? "/" : "";
        Request.Builder request = newRequest(safeUri(p + slash));
        request.header("Content-Length", "0");
        request.header("Destination", safeUri(dest + slash));
        request.header("Overwrite", "T");
        request.method("MOVE", emptyBody);
        HttpResponse2 response = executeRequest(request);
        throwIfFailed(response);
        CommonUtils.closeQuietly(response.bodyStream);
        return null;
    }

    @Override
    public FileInfoBase copy(String sourcePath, String destDir, boolean isDir) {
        sourcePath = loadChildren(sourcePath);
        destDir = loadChildren(destDir);
        // Uses the same slash and Overwrite handling as the move; the copy keeps the source file
        // name inside destDir.
        String slash = isDir ? "/" : "";
        String sourceName = PathUtils.getFileName(sourcePath);
        String dest = AppUtils.joinPath(destDir, sourceName);
        Request.Builder request = newRequest(safeUri(sourcePath + slash));
        request.header("Content-Length", "0");
        request.header("Destination", safeUri(dest + slash));
        request.header("Overwrite", "T");
        request.method("COPY", emptyBody);
        HttpResponse2 response = executeRequest(request);
        throwIfFailed(response);
        account = null;
        CommonUtils.closeQuietly(response.bodyStream);
        return null;
    }

    @Override
    public FileInfoBase getAttributes(String sourcePath, String name, boolean isDir) {
        sourcePath = loadChildren(sourcePath);
        // Renames in place: the destination is the source's parent joined with name, so only the
        // last segment changes.
        String base = AppUtils.getParentPath(sourcePath);
        String dest = AppUtils.joinPath(base, name);
        String slash = isDir ? "/" : "";
        Request.Builder request = newRequest(safeUri(sourcePath + slash));
        request.header("Content-Length", "0");
        request.header("Destination", safeUri(dest + slash));
        request.header("Overwrite", "T");
        request.method("MOVE", emptyBody);
        HttpResponse2 response = executeRequest(request);
        throwIfFailed(response);
        CommonUtils.closeQuietly(response.bodyStream);
        return null;
    }

    @Override
    public Credentials authenticate(String user, String pass) {
        // The stored password arrives encrypted and is decrypted with the key from Crypto; user
        // passes through unchanged.
        return new Credentials(user, UriDatabase.decryptBytes(pass, Crypto.getKey()));
    }

    @Override
    public HttpResponse2 download(String source, long offset) {
        source = loadChildren(source);
        Request.Builder request = newRequest(safeUri(source));
        request.header("Accept", anyContentType);
        // The offset passed to setRange lets a download start part way through the file;
        // getMetadata passes 0.
        setRange(request, offset, 0L);
        HttpResponse2 response = executeChecked(request, false);
        throwIfFailed(response);
        // Returned unclosed: the caller owns response.bodyStream and must close it.
        return response;
    }

    @Override
    public String getAuthToken() throws Exception {
        throw new Exception();
    }

    @Override
    public void refresh(String source, boolean isDir, boolean isRemoveScanTable) {
        source = loadChildren(source);
        String slash = isDir ? "/" : "";
        Request.Builder request = newRequest(safeUri(source + slash));
        // Util.EMPTY_REQUEST is okhttp's shared empty body, used because this DELETE carries no
        // payload.
        request.method("DELETE", Util.EMPTY_REQUEST);
        HttpResponse2 response = executeRequest(request);
        throwIfFailed(response);
        account = null;
        CommonUtils.closeQuietly(response.bodyStream);
    }

    @Override
    public boolean isCached(String path) {
        return false;
    }

    @Override
    public String readText(String path, boolean ascii, boolean cleanUp) throws Exception {
        throw new Exception();
    }

    @Override
    public List<FileInfoBase> listEntries(String query, String type) throws Exception {
        throw new Exception(ResourceHelper.getText(R.string.not_supported));
    }

    @Override
    @TargetApi(Build.VERSION_CODES.FROYO)
    public List<FileInfoBase> listFolder(String path) {
        String uri = loadChildren(path);
        Request.Builder request = newRequest(safeUri(uri));
        // Depth 1 asks for the folder and its direct children only; allprop asks for all
        // properties, covering those DavProperties reads.
        request.header("Depth", "1");
        request.header("Content-Type", textXmlContentType);
        String query = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>" + "<D:propfind xmlns:D=\"DAV:\">" + "<D:allprop/>" + "</D:propfind>";
        RequestBody body = RequestBody.create(textXmlMediaType, query);
        request.method("PROPFIND", body);
        HttpResponse2 response = executeRequest(request);
        throwIfFailed(response);
        Element el = null;
        List<DavResponse> rr = null;
        try {
            el = response.getXmlRoot();
            // A response without an XML root is read as an empty folder rather than an error.
            if (el == null) {
                return new ArrayList<FileInfoBase>();
            }
            DavMultiStatus ms = new DavMultiStatus(el);
            if (ms.responses == null) {
                ms.responses = new ArrayList<DavResponse>();
            }
            rr = ms.responses;
        } catch (Exception e) {
            // Logs the root when parsing got that far and the exception otherwise, then rethrows.
            if (el != null) {
                DebugLog.logErrorTag("WEBDAV", "11> " + el.toString());
            } else {
                DebugLog.logErrorTag("WEBDAV", "12> " + e.toString());
            }
            throw e;
        }
        List<FileInfoBase> result = new ArrayList();
        int i = 0, l = rr.size();
        Thread currentThread = Thread.currentThread();
        // An interrupted thread ends the loop early and returns the entries collected so far.
        while (i < l && !currentThread.isInterrupted()) {
            // the first response describes the listed folder itself
            if (i != 0) {
                try {
                    // An entry whose constructor throws aborts the whole listing after the root is
                    // logged.
                    result.add(new DavFileEntry(rr.get(i)));
                } catch (Exception e) {
                    DebugLog.logErrorTag("WEBDAV", "13> " + el.toString());
                    throw e;
                }
            }
            i++;
        }
        // Called only after a listing succeeds.
        initAccount();
        return result;
    }

    @Override
    public AccountProvider loadAccount() {
        // Creates a fresh ZeroSpaceInfo on each call and stores it in account.
        account = new ZeroSpaceInfo();
        return account;
    }

    @Override
    public Thumbnail getMetadata(String path) {
        try {
            // Works only with lookupEnabled; any failure, including a failed download, yields null
            // rather than an exception.
            if (lookupEnabled) {
                HttpResponse2 response = download(path, 0L);
                return response.getStream();
            }
        } catch (Exception e) {
        }
        return null;
    }

    @Override
    public String getRefreshToken() {
        return null;
    }
}
