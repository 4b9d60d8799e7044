/*
 * Receives files from a remote sender into the folder given by saveUri, building on TransferTask's
 * request cycle. doTransfer resolves the request key to a server, device id and transfer mode. If
 * the key is a link-sharing key, it saves that key's credentials for LinkSharingDownload and fails
 * with 536. performRequest sends local file sizes to a TransferSession, reads back the remote list
 * and builds PartFile entries that download into a side file, choosing a "(n)" name when the plain
 * name is taken. onFileComplete then moves each side file onto its target and sets its modified
 * time. Storage failures become codes 533 to 535, and onEvent lets callers change the save folder
 * and the existing-file options.
 */
package com.lordalor.transfer;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.system.ErrnoException;
import android.system.OsConstants;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import com.share.client.transfer.TransferException;
import com.obderia.proxy.BaseTransfer;
import com.share.client.transfer.request.ConnectionInfo;
import com.share.client.transfer.request.RequestInterceptor;
import com.selrorel.client.sdk.api.TransferSession;
import com.share.client.transfer.util.FileTimeUtils;
import com.share.client.transfer.util.IdUtils;

public class ReceiveTransfer extends TransferTask {
    /**
     * run() fills saveUri from initialUri, or with a default folder when neither is set, before
     * the transfer starts.
     */
    protected Uri saveUri;
    protected Uri initialUri;
    /**
     * With both null, every file is downloaded. Otherwise a file is downloaded only if its name is
     * in allowedNames or matches nameFilter; the rest are created with completed set, which
     * isPaused reports.
     */
    private String[] allowedNames;
    private Pattern nameFilter;

    /**
     * keepModifiedTime keeps the sender's file times, and skipExisting and checkExisting steer
     * name choice in needsDownload. initialize sets sanitizeNames when the folder rejects names
     * containing '?'.
     */
    protected boolean keepModifiedTime = true;
    protected boolean skipExisting = true;
    protected boolean checkExisting = true;
    protected boolean sanitizeNames = false;

    private String termsUrl;

    public ReceiveTransfer(Context context, String deviceId) {
        super(context);
        requestKey = deviceId;
    }

    @Override
    protected String getTag() {
        return "recv";
    }

    /**
     * Returns true when the name can be used for this entry. Under skipExisting, a local file with
     * that name and exactly this size counts as usable. Otherwise, when checkExisting is on, any
     * existing local file rules the name out, and a name already held by an entry in files is
     * always ruled out.
     */
    private boolean needsDownload(String name, long size) {
        Uri uri = FileTimeUtils.resolveUri(context, saveUri, name);
        if (skipExisting && FileTimeUtils.exists(context, uri)
                && FileTimeUtils.getSize(context, uri) == size) {
            return true;
        }
        if (checkExisting && FileTimeUtils.exists(context, uri)) {
            return false;
        }
        boolean exists = false;
        if (files != null) {
            for (FileEntry entry : files) {
                if (entry != null && name.equals(entry.name)) {
                    exists = true;
                    break;
                }
            }
        }
        return !exists;
    }

    /**
     * Adds text for the receive-specific codes 532 to 536 and leaves every other code to the
     * parent.
     */
    @Override
    public final String getStatusMessage(int state) {
        switch (state) {
            case 532:
                return "ERROR_NO_EXIST_KEY";
            case 533:
                return "ERROR_FILE_NO_DOWNLOAD_PATH";
            case 534:
                return "ERROR_FILE_NO_DISK_SPACE";
            case 535:
                return "ERROR_FILE_DISK_NOT_MOUNTED";
            case 536:
                return "ERROR_LINK_SHARING_KEY";
        }
        return super.getStatusMessage(state);
    }

    /**
     * The parent handles each event first. param must be a Uri for 4100 and a Boolean for the
     * other codes, or the cast throws; a null Boolean throws NullPointerException when unboxed.
     */
    @Override
    public final void onEvent(int eventCode, Object param) {
        super.onEvent(eventCode, param);
        switch (eventCode) {
            case 4100:
                saveUri = (Uri) param;
                break;
            case 4097:
                checkExisting = ((Boolean) param);
                break;
            case 4098:
                skipExisting = (Boolean) param;
                break;
            case 4099:
                keepModifiedTime = (Boolean) param;
                break;
        }
    }

    /**
     * Active entries download into the side file starting at offset, after creating the parent
     * folder if it is missing. Entries marked complete call fetch with no target and entry.size as
     * the offset.
     */
    @Override
    protected final void transferFile(BaseTransfer transfer, URL url, FileEntry entry, long offset) throws IOException {
        if (!entry.isPaused()) {
            Uri uri = entry.uri;
            Uri tempUri = entry.getTempUri();
            StringBuilder sb = new StringBuilder();
            sb.append(url.toString()).append(" => ").append(uri.toString());
            sb.toString();
            getClass().getName();
            Uri parent = FileTimeUtils.getParentUri(context, uri);
            if (!FileTimeUtils.exists(context, parent)) {
                FileTimeUtils.mkdirs(context, parent);
                StringBuilder sb2 = new StringBuilder("mkdirs ");
                sb2.append(parent.toString());
                sb2.toString();
                getClass().getName();
            }
            transfer.fetch(url, tempUri, offset);
            return;
        }

        transfer.fetch(url, null, entry.size);
    }

    /**
     * Turns an out-of-space IOException into TransferException 534, detected by zero free space,
     * an ENOSPC errno cause or ENOSPC in the message; any other error is rethrown unchanged.
     */
    @Override
    protected final void transferAll(TransferSession controller) throws TransferException, IOException {
        try {
            super.transferAll(controller);
        } catch (IOException e) {
            Context storageContext = getStorageContext();
            if (FileTimeUtils.getFreeSpace(storageContext, saveUri) == 0) {
                throw new TransferException(534, e.getMessage());
            }
            // android.system.ErrnoException only exists from API 21, so older devices fall back to
            // checking the message text.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if ((e.getCause() instanceof ErrnoException)
                        && ((ErrnoException) e.getCause()).errno == OsConstants.ENOSPC) {
                    throw new TransferException(534, e.getMessage());
                }
            } else if (e.getMessage() != null && e.getMessage().contains("ENOSPC")) {
                throw new TransferException(534, e.getMessage());
            }
            throw e;
        }
    }

    /**
     * Entries marked complete are left alone. For a finished entry, an existing target is deleted
     * first so the side file can take its name, which is the last path segment of entry.name.
     */
    @Override
    protected final void onFileComplete(FileEntry entry) throws FileNotFoundException {
        if (entry.isPaused()) {
            return;
        }
        if (entry.isFinished()) {
            if (FileTimeUtils.exists(context, entry.uri)) {
                FileTimeUtils.delete(context, entry.uri);
            }

            if (!FileTimeUtils.rename(context, entry.getTempUri(), new File(entry.name).getName())) {
                StringBuilder sb = new StringBuilder();
                sb.append("Rename error: ").append(entry.getTempUri()).append(" -> ").append(entry.uri);
                Log.e(getClass().getName(), sb.toString());
            }
        }

        long lastModified;

        // entry.lastModified is in seconds, so it is scaled to milliseconds (5 becomes 5000).
        // Without a positive time, or with keepModifiedTime off, the current time is used.
        lastModified = (keepModifiedTime && entry.lastModified > 0)
                ? entry.lastModified * 1000
                : System.currentTimeMillis();

        if (!FileTimeUtils.setLastModified(context, entry.uri, lastModified)) {
            StringBuilder sb = new StringBuilder();
            sb.append("set modified time error: ").append(entry.uri.getPath());
            Log.e(getClass().getName(), sb.toString());
        }
    }

    @Override
    protected final boolean syncRequests(TransferSession main, TransferSession backup) {
        // The backup session runs first. The main one runs only when the backup reports nothing
        // and the task has not been cancelled.
        boolean downloadOccurred = runWithRetries(backup);
        if (!downloadOccurred && !cancelled.get()) {
            downloadOccurred = runWithRetries(main);
        }
        return downloadOccurred;
    }

    @Override
    protected final boolean performRequest(TransferSession request, String nextState, ConnectionInfo info) throws TransferException, IOException, JSONException {
        // Runs up to two rounds: a "query" round that trades file lists and checks free space,
        // then a "transfer" round. Returns true when any entry was created or had its size
        // changed.
        boolean result = false;
        for (int trial = 0; trial < 2; trial++) {
            boolean needsCleanup = false;
            // On a first transfer with no entries yet, skipExisting turns the round into a query.
            // Without skipExisting, the side files of the new entries are deleted after listing,
            // so their downloads start empty.
            if ("transfer".equals(nextState) && files == null) {
                if (skipExisting) {
                    nextState = "query";
                } else {
                    needsCleanup = true;
                }
            }

            // Each status describes the side file, or the final file when there is no side file or
            // the entry is finished. Entries marked complete report their expected size and a
            // missing file reports -1. Times are converted from milliseconds to seconds.
            if (files != null) {
                TransferSession.FileEntry[] status = new TransferSession.FileEntry[files.length];
                for (int k = 0; k < status.length; k++) {
                    Uri tempUri = files[k].getTempUri();
                    if (tempUri == null || files[k].isFinished()) {
                        tempUri = files[k].uri;
                    }
                    long size;
                    if (files[k].isPaused()) {
                        size = files[k].size;
                    } else if (FileTimeUtils.exists(context, tempUri)) {
                        size = FileTimeUtils.getSize(context, tempUri);
                    } else {
                        size = -1;
                    }
                    status[k] = new TransferSession.FileEntry(files[k].name, size, FileTimeUtils.getLastModified(context, tempUri) / 1000);
                }
                request.setLocalFiles(status);
            }
            request.updateState(nextState, null, info);
            int fileCount = request.getFileCount();
            if (fileCount > 0) {
                if (files != null) {
                    if (files.length != fileCount) {
                        // Keeps the existing entries and pads with nulls or cuts the array when
                        // the remote count changes.
                        files = Arrays.copyOf(files, fileCount);
                    }
                } else {
                    files = new PartFile[fileCount];
                }

                for (int k = 0; k < fileCount; k++) {
                    TransferSession.RemoteFile entry = request.getRemoteFile(k);
                    if (files[k] == null) {
                        // Names are reduced to segments under the save folder. On folders that
                        // reject special characters, each of \ ? : * " > < | becomes '_' and tabs
                        // become spaces.
                        String fileName = normalizeName(entry.name);
                        if (sanitizeNames) {
                            fileName = fileName.replaceAll("[\\\\?:*\"><|]", "_").replaceAll("\t", " ");
                        }

                        // When the name is taken, tries name(1).ext through name(99).ext, so
                        // "a.txt" becomes "a(1).txt". A dot at index 0 is not an extension, so
                        // ".cfg" becomes ".cfg(1)". If all 99 are taken, the original name stays.
                        if (!needsDownload(fileName, entry.size)) {
                            long fileSize = entry.size;
                            String baseName;
                            String baseExt;
                            int dotIndex = fileName.lastIndexOf('.');
                            if (dotIndex > 0) {
                                baseName = fileName.substring(0, dotIndex);
                                baseExt = fileName.substring(dotIndex);
                            } else {
                                baseName = fileName;
                                baseExt = "";
                            }
                            for (int counter = 1; counter < 100; counter++) {
                                String newName = String.format("%s(%d)%s", baseName, counter, baseExt);
                                // Names over 255 characters are shortened by cutting the base, so
                                // the result is exactly 255 long and keeps its counter and
                                // extension.
                                if (newName.length() > 255) {
                                    newName = String.format("%s(%d)%s", baseName.substring(0, baseName.length() - (newName.length() - 255)), counter, baseExt);
                                }
                                if (needsDownload(newName, fileSize)) {
                                    fileName = newName;
                                    break;
                                }
                            }
                        }

                        Uri uri = FileTimeUtils.resolveUri(context, saveUri, fileName);
                        files[k] = new PartFile(context, uri, fileName, entry.sentBytes, entry.size, entry.time, !((allowedNames == null && nameFilter == null) || (allowedNames != null && Arrays.asList(allowedNames).contains(fileName)) || (nameFilter != null && nameFilter.matcher(fileName).matches())));
                        // A full-size file already present is renamed to the side file name, so
                        // the next status reports its full size from the side file.
                        if (skipExisting && !files[k].isPaused() && FileTimeUtils.exists(context, uri) && FileTimeUtils.getSize(context, uri) == entry.size) {
                            FileTimeUtils.rename(context, files[k].uri, FileTimeUtils.getFileName(context, files[k].getTempUri()));
                        }
                    } else {
                        // Known entries add their sent count, but only a size change counts toward
                        // the result.
                        files[k].addTransferred(entry.sentBytes);
                        if (entry.size != files[k].size) {
                            files[k].size = entry.size;
                        } else {
                            continue;
                        }
                    }

                    result = true;
                }
            }
            if (needsCleanup && files != null) {
                for (FileEntry file : files) {
                    if (file != null) {
                        FileTimeUtils.delete(context, file.getTempUri());
                    }
                }
            }
            // Only a query round goes on to a second round; any other state ends the loop.
            if (!"query".equals(request.state)) {
                break;
            }
            // Needed bytes are each active entry's size minus what its side file already holds.
            // For example, 100 MB needed with 104 MB free exceeds 95% (98.8 MB) and throws 534. A
            // free-space result of -1 skips the check.
            long downloadSize = 0;
            for (FileEntry file : files != null ? files : new FileEntry[0]) {
                if (!file.isPaused()) {
                    long size = file.size;
                    Uri uri = file.getTempUri();
                    size -= FileTimeUtils.exists(context, uri) ? FileTimeUtils.getSize(context, uri) : 0;
                    downloadSize += size;
                }
            }
            Context storageContext = getStorageContext();
            long freeSpace = FileTimeUtils.getFreeSpace(storageContext, saveUri);
            if (freeSpace != -1 && downloadSize > (freeSpace * 95) / 100) {
                throw new TransferException(534, "ENOSPC (No space left on device)");
            }
            // The second round downloads.
            nextState = "transfer";
        }
        return result;
    }


    @Override
    public final String getErrorCode(int error) {
        switch (error) {
            case 533:
            case 534:
            case 535:
                return "FILE_ACCESS_ERROR";
        }
        return super.getErrorCode(error);
    }

    @Override
    protected final void executeRequest(TransferSession request) {
        try {
            super.executeRequest(request);
        } catch (Throwable e) {
            // TransferException can arrive here without being declared
            if (e instanceof TransferException) {
                TransferException error = (TransferException) e;
                if (error.code == 535 || error.code == 534 || error.code == 533) {
                    request.noRetry = true;
                }
            }
            // sneakyThrow throws by itself; its return type only lets this line be written as a
            // throw.
            throw sneakyThrow(e);
        }
    }

    @Override
    public final Object getProperty(int key) {
        switch (key) {
            case 4096:
                return termsUrl;
        }
        return super.getProperty(key);
    }

    @Override
    final void reportFinalState(String state) {
        // A "wrong_key" final state is reported as error 532 before the parent handles the state.
        if ("wrong_key".equals(state)) {
            onEvent(2, 532);
        }
        super.reportFinalState(state);
    }

    @Override
    protected final void initialize() {
        try {
            String storageDirectory = Environment.getExternalStorageDirectory().getPath();
            if (saveUri.getPath().startsWith(storageDirectory)
                    && !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                onEvent(2, 535);
                throw new TransferException(535, "Disk not mounted");
            }
            Uri uri = saveUri;
            if (!FileTimeUtils.exists(context, uri)) {
                FileTimeUtils.createDirectory(context, uri);
            }

            if (!FileTimeUtils.exists(context, uri)) {
                onEvent(2, 533);
                throw new TransferException(533, "Cannot find path");
            }

            // Probes whether the folder accepts a name containing '?'. If the probe file cannot be
            // created, sanitizeNames is turned on so performRequest replaces such characters.
            Uri testFile = FileTimeUtils.resolveUri(context, uri, ".?");
            if (!FileTimeUtils.exists(context, testFile)) {
                FileTimeUtils.createFile(context, testFile);
            }
            if (FileTimeUtils.exists(context, testFile)) {
                sanitizeNames = false;

                FileTimeUtils.delete(context, testFile);
            } else {
                sanitizeNames = true;
                Uri underscoreProbe = FileTimeUtils.resolveUri(context, uri, "._");
                if (FileTimeUtils.exists(context, underscoreProbe)) {
                    FileTimeUtils.delete(context, underscoreProbe);
                }
            }
            super.initialize();
        } catch (Throwable e) {
            // Lets TransferException and other checked exceptions leave initialize without being
            // declared.
            throw sneakyThrow(e);
        }
    }

    @Override
    protected void doTransfer() throws TransferException, IOException, JSONException {
        try {
            URL url = new URL(baseUrl, "key/search/" +
                    URLEncoder.encode(requestKey, "UTF-8").replace("+", "%20"));
            JSONObject response = connection.requestWithInterceptors(url, null, new RequestInterceptor[0]);
            if (response.optBoolean("is_link_sharing", false)) {
                termsUrl = response.optString("terms_url", null);
                String authKey = response.optString("authz_key", null);
                String deviceId = response.optString("device_id", null);
                LinkSharingDownload.saveCredentials(context, authKey, deviceId);
                throw new TransferException(536);
            }
            requestKey = response.optString("key", requestKey);
            sessionKey = response.optString("device_id", null);
            serverAddress = response.optString("server", null);
            if (response.optString("key", null) == null) {
                throw new TransferException(532);
            }
            String modeString = response.optString("mode", "direct");
            if (modeString.equals("direct")) {
                strategy = TransferStrategy.DIRECT;
            } else if (modeString.equals("upload")) {
                strategy = TransferStrategy.UPLOAD;
            } else if (modeString.equals("hybrid")) {
                strategy = TransferStrategy.HYBRID;
            }
            transferredBytes = response.optLong("expires_time", 0);
        } catch (IOException e) {
            if (connection.responseCode == 404) {
                throw new TransferException(532);
            }
            throw e;
        }
    }

    // Keeps a received name relative to the save folder: drops empty, "." and ".." segments.
    private static String normalizeName(String name) {
        StringBuilder sb = new StringBuilder();
        for (String segment : name.split("/")) {
            if (segment.isEmpty() || segment.equals(".") || segment.equals("..")) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('/');
            }
            sb.append(segment);
        }
        // "../a//./b" gives "a/b", and a name made only of separators and dots gives "_".
        return sb.length() > 0 ? sb.toString() : "_";
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * An entry that downloads into a side file next to its target. completed marks a file that is
     * not to be downloaded and is what isPaused returns.
     */
    public final class PartFile extends FileEntry {
        PartFile(Context context, Uri uri, String name, long transferred, long size, long time, boolean completed) {
            super(context, uri, name, transferred, size, time);
            this.completed = completed;
        }

        private Uri partUri;
        private boolean completed;

        @Override
        final synchronized void setup(Context context, Uri uri, String name, long transferred, long size, long time) {
            super.setup(context, uri, name, transferred, size, time);
            // If adding the suffix would exceed 255 characters, the side file is named from
            // IdUtils.toIdentifier of the file name in the same parent folder. Otherwise the
            // suffix is appended to the full target URI.
            if (FileTimeUtils.getFileName(context, uri).length() + ".parcelhopper".length() > 255) {
                Uri parentUri = FileTimeUtils.getParentUri(context, uri);
                StringBuilder sb = new StringBuilder();
                sb.append(IdUtils.toIdentifier(FileTimeUtils.getFileName(context, uri)));
                sb.append(".parcelhopper");
                partUri = FileTimeUtils.resolveUri(context, parentUri, sb.toString());
                return;
            }
            StringBuilder sb2 = new StringBuilder();
            sb2.append(uri.toString()).append(".parcelhopper");
            partUri = Uri.parse(sb2.toString());
        }

        @Override
        public final boolean isPaused() {
            return completed;
        }

        @Override
        final Uri getTempUri() {
            return partUri;
        }
    }

    @Override
    public void run() {
        // initialUri takes priority over any saveUri set through onEvent; the fallback is a fixed
        // folder under external storage.
        if (initialUri != null) {
            saveUri = initialUri;
        } else if (saveUri == null) {
            saveUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "ParcelHopper"));
        }
        super.run();
    }
}
