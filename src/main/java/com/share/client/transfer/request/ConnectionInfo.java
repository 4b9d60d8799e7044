package com.share.client.transfer.request;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The kind of network this device is on when a request is made ("wifi", "mobile", "ethernet",
 * another type name, or "none"); it goes out with the state requests so the server can pick a
 * transfer mode.
 */
public final class ConnectionInfo extends RequestInterceptor {
    public final String networkType;

    private ConnectionInfo(String networkType) {
        this.networkType = networkType;
    }

    public static ConnectionInfo fromContext(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        if (info == null) {
            return new ConnectionInfo("none");
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return new ConnectionInfo("wifi");
            case ConnectivityManager.TYPE_MOBILE:
                return new ConnectionInfo("mobile");
            case ConnectivityManager.TYPE_ETHERNET:
                return new ConnectionInfo("ethernet");
        }
        return new ConnectionInfo(String.valueOf(info.getTypeName()).toLowerCase(Locale.ENGLISH));
    }

    @Override
    public void apply(JSONObject body) throws JSONException {
        body.put("network", networkType);
    }
}
