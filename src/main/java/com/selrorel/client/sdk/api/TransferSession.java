/*
 * Runs one file transfer session against a server through the JSON client. updateState posts the
 * session key, state, local files and black list to the server URL plus "send" or "recv". It then
 * stores the reply: remote files, resumable byte counts, transfer mode, parallel settings, a new
 * key and the state. A "transfer" reply creates a LocalServer for passive mode or a
 * ParallelTransfer otherwise, and the value from setProgress is passed to it as its speed limit.
 * cancel and disconnect stop both the HTTP request and that handle. serverUrl must be set before
 * updateState is called.
 */
package com.selrorel.client.sdk.api;

import android.content.Context;
import android.text.TextUtils;

import com.share.client.transfer.request.RequestInterceptor;
import com.obderia.proxy.BatchTransfer;
import com.obderia.proxy.LocalServer;
import com.obderia.proxy.ParallelTransfer;

import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransferSession extends JsonHttpClient {
    public BatchTransfer transferHandle;
    private String direction;
    public int parallelNumber;
    private long startedAt;
    private String key;
    public boolean direct;
    public boolean parallel;
    public boolean noRetry;
    public URL serverUrl;
    /**
     * 1 is active, 2 passive, 3 server-IP; updateState sets it from each reply that has files.
     */
    public int mode = TransferMode.MODE_ACTIVE;
    /**
     * Stored by setProgress and used as the max speed of each transfer handle.
     */
    private long progress;
    private Context context;
    public long durationMillis;
    public boolean failed;
    public RemoteFile[] remoteFiles;
    protected FileEntry[] localFiles;
    public boolean cancelled;
    public String profile;
    /**
     * One count per remote file, indexed like remoteFiles, and lowered toward the server's sent
     * counts on each reply with files.
     */
    public long[] sentBytes;
    public String state;
    public String peerDeviceId;
    public Set<String> blackList;

    public static final class TransferMode {
        public static final int MODE_ACTIVE = 1;
        public static final int MODE_PASSIVE = 2;
        public static final int MODE_SERVER_IP = 3;
        private static final int[] VALUES = new int[]{MODE_ACTIVE, MODE_PASSIVE, MODE_SERVER_IP};

        /**
         * Returns a copy so callers can't change the stored array.
         */
        public static int[] values() {
            return VALUES.clone();
        }

        protected TransferMode() {
        }
    }

    public static class FileEntry {
        public final String name;
        public final long size;
        public final long time;

        public FileEntry(String name, long size, long time) {
            this.name = name;
            this.size = size;
            this.time = time;
        }
    }

    public static final class RemoteFile extends FileEntry {
        public final String url;
        public final long sentBytes;

        public RemoteFile(String name, String url, long size, long sentBytes, long time) {
            super(name, size, time);
            this.url = url;
            this.sentBytes = sentBytes;
        }

        public final boolean equals(Object object) {
            if (!(object instanceof RemoteFile)) {
                return false;
            }
            // Compares all five fields; this side's url must be non-null.
            return this.url.equals(((RemoteFile) object).url) && this.name.equals(((RemoteFile) object).name) && this.size == ((RemoteFile) object).size && this.sentBytes == ((RemoteFile) object).sentBytes && this.time == ((RemoteFile) object).time;
        }
    }

    private RemoteFile[] parseFiles(JSONArray files) throws JSONException {
        RemoteFile[] result = new RemoteFile[files.length()];
        for (int i = 0; i < files.length(); i++) {
            JSONObject entry = (JSONObject) files.get(i);
            // url is optional, but name is required and getString throws JSONException if it is
            // missing.
            String url = entry.optString("url", null);
            String fileName = entry.getString("name");
            if (url != null) {
                // Placeholders are replaced with the host (and port, if any) of the server URL.
                if (url.contains("{SERVER_IP}")) {
                    url = url.replace("{SERVER_IP}", this.serverUrl.getPort() == -1
                            ? this.serverUrl.getHost()
                            : this.serverUrl.getHost() + ":" + this.serverUrl.getPort());
                } else if (url.contains("{SERVER_ONLY_IP}")) {
                    url = url.replace("{SERVER_ONLY_IP}", this.serverUrl.getHost());
                }
            }
            // A missing size or sent becomes -1 and a missing time 0; time is read as an int.
            result[i] = new RemoteFile(fileName, url, entry.optLong("size", -1), entry.optLong("sent", -1), (long) entry.optInt("time", 0));
        }
        return result;
    }

    /**
     * Returns null before any reply with files; an index out of range throws.
     */
    public final RemoteFile getRemoteFile(int i) {
        if (this.remoteFiles != null) {
            return this.remoteFiles[i];
        }
        return null;
    }

    /**
     * Also cancels the transfer handle, so cancel stops both the request and any running copy.
     */
    @Override
    public final void disconnect() {
        super.disconnect();
        if (this.transferHandle != null) {
            this.transferHandle.cancel();
        }
    }

    /**
     * Also updates the current handle's speed limit right away.
     */
    public final void setProgress(long value) {
        this.progress = value;
        if (transferHandle != null) {
            transferHandle.setMaxSpeed(progress);
        }
    }

    public void updateState(String state, String cause, RequestInterceptor interceptor) throws IOException, JSONException {
        String stateToSend = state;
        // A null state is sent as "transfer".
        if (state == null) {
            stateToSend = "transfer";
        }
        JSONObject sendData = new JSONObject();

        sendData.put("key", this.key);
        sendData.put("parallel_transfer", this.parallel);
        sendData.put("state", stateToSend);
        if (!TextUtils.isEmpty(cause)) {
            sendData.put("cause", cause);
        }
        if (this.auth != null) {
            sendData.put("device_id", this.auth.deviceId);
        }
        if (this.direct) {
            sendData.put("mode", "direct");
        }
        if (this.noRetry) {
            sendData.put("no_retry", this.noRetry);
        }
        if (this.localFiles != null) {
            JSONArray files = new JSONArray();
            FileEntry[] fileEntryArr = this.localFiles;
            int length = fileEntryArr.length;
            int i = 0;
            while (i < length) {
                FileEntry entry = fileEntryArr[i];
                JSONObject fileData = new JSONObject();
                fileData.put("name", entry.name);
                fileData.put("size", entry.size);
                fileData.put("time", entry.time);
                files.put(fileData);
                i++;
            }
            sendData.put("file", files);
        }
        // blackList must be non-null; both constructors start it empty.
        if (blackList.size() > 0) {
            JSONArray blackListArray = new JSONArray();
            for (String item : this.blackList) {
                blackListArray.put(item);
            }
            sendData.put("black_list", blackListArray);
        }
        JSONObject response = requestWithInterceptors(new URL(this.serverUrl, this.direction), sendData, interceptor);
        this.remoteFiles = null;
        // A reply with no file array, or a null one, clears remoteFiles and leaves sentBytes as it
        // was.
        if (!response.isNull("file")) {
            JSONArray files = response.getJSONArray("file");
            this.remoteFiles = parseFiles(files);
            // copyOf trims or zero-pads to the new file count, then each entry keeps the smaller
            // of the local and server counts. Example: local [500, 300] and server sent [400, 350,
            // 100] give [500, 300, 0], then [400, 300, 0]. A missing server value of -1 always
            // wins the min.
            this.sentBytes = Arrays.copyOf(this.sentBytes, this.remoteFiles.length);
            int i = 0;
            while (i < this.sentBytes.length) {
                this.sentBytes[i] = Math.min(this.sentBytes[i], this.remoteFiles[i].sentBytes);
                i++;
            }
            if (files.length() > 0) {
                this.mode = response.optBoolean("passive", false) ? 2 : 1;
                // Checks the raw JSON, because parseFiles has already replaced the placeholder in
                // remoteFiles; mode 3 overrides the passive flag.
                if (((JSONObject) files.get(0)).optString("url", "").contains("{SERVER_IP}")) {
                    this.mode = 3;
                }
            }
        }
        this.state = response.optString("state", null);
        this.noRetry = response.optBoolean("no_retry", false);
        this.parallel = response.optBoolean("parallel_transfer", false);
        // Defaults when the reply omits them are no_retry off, parallel off and 5 parallel
        // connections.
        this.parallelNumber = response.optInt("parallel_number", 5);
        if (response.has("key")) {
            this.key = response.getString("key");
        }
        if (response.has("peer_device_id")) {
            this.peerDeviceId = response.getString("peer_device_id");
        }
        // True only when the server reports fail and the state this client sent was not fail.
        this.failed = !"fail".equals(stateToSend) && "fail".equals(this.state);
        if ("transfer".equals(this.state)) {
            // startedAt is set only for the first handle, so durationMillis spans every transfer
            // round, even though each transfer reply creates a new handle.
            if (this.transferHandle == null) {
                this.startedAt = System.currentTimeMillis();
            }
            if (this.mode == 2) {
                this.transferHandle = new LocalServer(context);
            } else {
                this.transferHandle = new ParallelTransfer(context);
            }
            this.transferHandle.setMaxSpeed(this.progress);
            return;
        }
        if ("complete".equals(this.state)) {
            this.durationMillis = System.currentTimeMillis() - this.startedAt;
        } else if ("cancel".equals(this.state) || "fail".equals(this.state)) {
            // Drops the handle on cancel or fail; durationMillis is set only on complete.
            this.transferHandle = null;
        }
    }

    public final void setLocalFiles(FileEntry[] value) {
        this.localFiles = value;
    }

    public final void cancel() {
        this.cancelled = true;
        disconnect();
    }

    public final void sendState(String state, String cause) throws IOException, JSONException {
        updateState(state, cause, new RequestInterceptor());
    }

    public final int getFileCount() {
        return this.remoteFiles == null ? 0 : this.remoteFiles.length;
    }

    /**
     * A sender session that posts to "send" with the given local files.
     */
    public TransferSession(Context context, String key, FileEntry[] files) {
        this.blackList = new HashSet();
        this.sentBytes = new long[0];
        this.context = context;
        this.key = key;
        this.direction = "send";
        this.localFiles = files;
    }

    public TransferSession(Context context, String key) {
        // The byte argument only selects the private receive constructor; a receive session sends
        // no local file list.
        this(context, key, (byte) 0);
    }

    private TransferSession(Context context, String key, byte b) {
        this.blackList = new HashSet();
        this.sentBytes = new long[0];
        this.context = context;
        this.key = key;
        this.direction = "recv";
    }
}
