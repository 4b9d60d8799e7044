package com.lordalor.transfer;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Who the client is toward the transfer server (app name and version), the credentials a session
 * signs its requests with once it has any, and where the server is.
 */
public final class ClientSettings {
    /** Setting that holds the transfer server's base URL, e.g. http://host:port/. */
    public static final String KEY_SERVER = "transfer_server";

    public final String name;
    public final String version;
    public String deviceId;
    public String password;
    public String accessToken;

    public ClientSettings(String name, String version) {
        this.name = name;
        this.version = version;
    }

    /**
     * The server's base URL from the "transfer_server" setting, or else from the system property
     * of the same name with a dot ("transfer.server"); a trailing '/' is added so that paths
     * resolve beneath it.
     */
    public static URL serverUrl(Context context) throws MalformedURLException {
        String url = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_SERVER, null);
        if (TextUtils.isEmpty(url)) {
            url = System.getProperty("transfer.server");
        }
        if (TextUtils.isEmpty(url)) {
            throw new MalformedURLException("No transfer server is set");
        }
        return new URL(url.endsWith("/") ? url : url + "/");
    }
}
