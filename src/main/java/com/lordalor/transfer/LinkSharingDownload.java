/*
 * Downloads a shared item through a separate share server, reusing ReceiveTransfer's receive flow.
 * doTransfer loads the saved credentials from the "link_sharing" preferences. When no auth key is
 * saved, it looks the key up to get one, and when no share server is known it registers the
 * device. It then points serverAddress at the server's download path. The ContentListTask returned
 * by createRequest lists the remote contents and calls ensureAccessToken before a try whenever the
 * uid or access token is missing. The auth key, uid, tokens and server are shared fields, and each
 * write is mirrored into the same preferences so later runs can reuse them.
 */
package com.lordalor.transfer;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.external.ads.identifier.lookup.client.AdvertisingIdReader;
import com.common.base.app.util.error.report.DocumentUtil;
import com.share.client.transfer.TransferException;
import com.obderia.proxy.ParallelTransfer;
import com.share.client.transfer.request.RequestInterceptor;
import com.selrorel.client.sdk.api.TransferSession;
import com.share.client.transfer.util.IdUtils;

public final class LinkSharingDownload extends ReceiveTransfer {
    /**
     * Loaded in doTransfer and rewritten by registerDevice and ensureAccessToken. A null uid or
     * access token makes ContentListTask fetch new ones before its request.
     */
    private String authKey;
    private String shareServer;
    private String samsungUid;
    private String accessToken;
    private String refreshToken;

    /**
     * Returns the advertising id, or null when the lookup throws (the exception is logged) or
     * yields no info. registerDevice passes the result through IdUtils.toIdentifier.
     */
    private static String getAdvertisingId(Context context) {
        AdvertisingIdReader.Info info = null;
        try {
            info = AdvertisingIdReader.getInfo(context);
        } catch (Exception e) {
            DocumentUtil.logException(e);
        }
        return info != null ? info.id : null;
    }

    /**
     * Uses commit, which writes synchronously, so the next doTransfer reads these values.
     * ReceiveTransfer.doTransfer also calls this when its key search reports a link-sharing key.
     */
    static void saveCredentials(Context context, String authKey, String deviceId) {
        SharedPreferences.Editor edit = context
                .getSharedPreferences("link_sharing", Context.MODE_PRIVATE)
                .edit();
        edit.putString("auth_key", authKey);
        edit.putString("device_id", deviceId);
        edit.commit();
    }

    /**
     * With both a uid and a refresh token, asks the share server for a new access token and saves
     * it; otherwise it registers the device from scratch. A 400 reply does not throw and leaves
     * the access token as it was.
     */
    private void ensureAccessToken() throws IOException, JSONException {
        if (samsungUid != null && refreshToken != null) {
            connection.apiKey = null;
            connection.addHeader("Authorization", authKey);
            connection.addHeader("Uid", samsungUid);
            connection.addHeader("Refresh-Token", refreshToken);
            try {
                // The path is absolute, so it replaces any path in shareServer while keeping its
                // scheme, host and port.
                URL url = new URL(new URL(shareServer), "/authorization");
                JSONObject info = new JSONObject();
                JSONObject response;
                response = connection.requestWithInterceptors(url, info, new RequestInterceptor[0]);
                // The null fallback stores null when the reply has no token, so the next
                // ContentListTask try calls ensureAccessToken again.
                accessToken = response.optString("access_token", null);
                SharedPreferences.Editor edit = context
                        .getSharedPreferences("link_sharing", Context.MODE_PRIVATE)
                        .edit();
                edit.putString("access_token", accessToken);
                edit.commit();
            } catch (IOException e) {
                if (responseCodeOf(e) != 400) {
                    throw e;
                }
                // Refresh token rejected: drop it so the next attempt registers again
                samsungUid = null;
                refreshToken = null;
            }
            return;
        }
        registerDevice();
    }

    /**
     * Takes the code from the connection, which holds the status of the request that just failed.
     */
    private int responseCodeOf(IOException e) {
        return connection.responseCode;
    }

    /**
     * Registers this device with a fixed register endpoint, sending an id derived from the
     * advertising id plus the device id. From the reply it takes the uid, both tokens and the
     * first listed server, then saves all four.
     */
    private void registerDevice() throws IOException, JSONException {
        connection.apiKey = null;
        connection.addHeader("Authorization", authKey);
        JSONObject info = new JSONObject();
        JSONObject userInfo = new JSONObject();
        userInfo.put("ext_uid", IdUtils.toIdentifier(getAdvertisingId(context)));
        userInfo.put("ext_did", device.id);
        userInfo.put("ext_dvc_type", 1);
        userInfo.put("ext_os_type", 1);
        info.put("ext_user_info", userInfo);
        JSONObject pkg = new JSONObject();
        pkg.put("pv", "0.0.1");
        pkg.put("vc", "001");
        info.put("pkg", pkg);
        URL url = new URL("https://partner.samsungcloud.com/register");
        JSONObject response = connection.requestWithInterceptors(url, info, new RequestInterceptor[0]);

        samsungUid = response.optString("uid", null);
        refreshToken = response.optString("refresh_token", null);
        accessToken = response.optString("access_token", null);
        JSONArray urls = response.optJSONArray("urls");
        if (urls != null && urls.length() > 0) {
            JSONObject server = urls.getJSONObject(0);
            shareServer = server.optString("scheme", "https")
                    + "://" + server.optString("address", "partner.samsungcloud.com")
                    + ":" + Integer.toString(server.optInt("port", 443));
        }

        SharedPreferences.Editor edit = context
                .getSharedPreferences("link_sharing", Context.MODE_PRIVATE)
                .edit();
        edit.putString("samsung_uid", samsungUid);
        edit.putString("refresh_token", refreshToken);
        edit.putString("access_token", accessToken);
        edit.putString("share_server", shareServer);
        edit.commit();
    }

    /**
     * Session that lists the link share's remote contents. updateState always records the state,
     * but it only makes a request for "transfer" or "query".
     */
    final class ContentListTask extends TransferSession {
        public ContentListTask(Context context, String deviceId) {
            super(context, deviceId);
            skipPostMethod = true;
        }

        @Override
        public final void updateState(String nextState, String error, RequestInterceptor interceptor) throws IOException, JSONException {
            // A null state is handled as "transfer".
            if (nextState == null) {
                nextState = "transfer";
            }
            state = nextState;
            if (!nextState.equals("transfer") && !nextState.equals("query")) {
                return;
            }
            // Up to two tries. A 400 clears the access token and loops, so the second try calls
            // ensureAccessToken first. Any other IOException is thrown. After a second 400 the
            // method returns normally with remoteFiles unchanged.
            for (int trial = 0; trial < 2; trial++) {
                if (samsungUid == null || accessToken == null) {
                    ensureAccessToken();
                }
                apiKey = null;
                addHeader("Authorization", authKey);
                addHeader("Uid", samsungUid);
                addHeader("Access-Token", accessToken);
                try {
                    // Locale.ENGLISH keeps the upper-casing independent of the device locale.
                    // Being relative, the key is appended to serverAddress, which doTransfer ends
                    // with "/download/".
                    URL url = new URL(new URL(serverAddress), requestKey.toUpperCase(Locale.ENGLISH));
                    JSONObject response = request(url, null);
                    // Reset first, so a reply with null or missing contents leaves it null instead
                    // of keeping the previous list.
                    remoteFiles = null;
                    if (!response.isNull("contents")) {
                        JSONArray files = response.getJSONArray("contents");
                        remoteFiles = new RemoteFile[files.length()];
                        for (int i = 0; i < files.length(); i++) {
                            JSONObject file = (JSONObject) files.get(i);
                            // name and original are required (getString throws JSONException when
                            // they are absent); size defaults to -1.
                            remoteFiles[i] = new RemoteFile(file.getString("name"),
                                    file.getString("original"),
                                    file.optLong("size", -1L),
                                    -1L, 0L);
                        }
                        transferHandle = new ParallelTransfer(LinkSharingDownload.this.context);
                    }
                    // This reply code marks the key as wrong; ReceiveTransfer.reportFinalState
                    // turns the "wrong_key" state into error 532.
                    if ("4000201016".equals(response.optString("rcode", null))) {
                        state = "wrong_key";
                    }
                    return;
                } catch (IOException e) {
                    // Every failure drops the access token, so the next try fetches a fresh one.
                    accessToken = null;
                    if (responseCode != 400) {
                        throw e;
                    }
                }
            }
        }
    }

    @Override
    protected final TransferSession createRequest(String deviceId) {
        return new ContentListTask(context, deviceId);
    }

    @Override
    protected final String getTag() {
        return "download_linksharing";
    }

    @Override
    protected final void doTransfer() throws TransferException, IOException, JSONException {
        SharedPreferences preferences = context
                .getSharedPreferences("link_sharing", Context.MODE_PRIVATE);
        authKey = preferences.getString("auth_key", null);
        sessionKey = preferences.getString("device_id", null);
        shareServer = preferences.getString("share_server", null);
        refreshToken = preferences.getString("refresh_token", null);
        accessToken = preferences.getString("access_token", null);
        samsungUid = preferences.getString("samsung_uid", null);
        // Without a saved auth key, the key search must report a link-sharing key. If it does not,
        // or the reply is 404, the transfer fails with 532 (ERROR_NO_EXIST_KEY).
        if (authKey == null) {
            try {
                // URLEncoder turns spaces into '+', which is rewritten to %20 for a path segment,
                // so "a b" becomes "a%20b".
                URL url = new URL(baseUrl, "key/search/" +
                        URLEncoder.encode(requestKey, "UTF-8").replace("+", "%20"));
                JSONObject response = connection.requestWithInterceptors(url, null, new RequestInterceptor[0]);
                if (!response.optBoolean("is_link_sharing", false)) {
                    throw new TransferException(532);
                }
                authKey = response.optString("authz_key", null);
                sessionKey = response.optString("device_id", null);
                saveCredentials(context, authKey, sessionKey);
            } catch (IOException e) {
                if (connection.responseCode == 404) {
                    throw new TransferException(532);
                }
                throw e;
            }
        }
        // No saved server means the device was never registered; registering also fills in the uid
        // and tokens.
        if (shareServer == null) {
            registerDevice();
        }
        // ContentListTask appends the upper-cased request key to this base.
        serverAddress = shareServer + "/download/";
    }

    /**
     * Passes a null context and device id to ReceiveTransfer.
     */
    protected LinkSharingDownload() {
        super(null, null);
    }
}
