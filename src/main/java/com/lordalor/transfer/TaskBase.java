package com.lordalor.transfer;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.selrorel.client.sdk.api.JsonHttpClient;
import com.share.client.transfer.TransferException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;

/**
 * A task that talks to the transfer server on a background thread and reports what happens as
 * events: (10, PREPARING_*), (100, TRANSFERRING_*), (2, error code) and at the end (1, 257 success,
 * 258 cancelled or 259 failed), the last carrying the last error code as its data.
 */
public abstract class TaskBase implements Runnable {

    /** Receives the events of a task, on the task's thread. */
    public interface Listener {
        void onEvent(TaskBase task, int event, int status, Object data);
    }

    /** This device as the server knows it. */
    public static final class Device {
        public final String id;

        Device(String id) {
            this.id = id;
        }
    }

    protected final Context context;
    protected final AtomicBoolean cancelled = new AtomicBoolean();
    protected URL baseUrl;
    protected JsonHttpClient connection;
    protected ClientSettings clientConfig;
    protected Device device;
    protected String profile;
    /** When the current key stops being valid, in the server's seconds. */
    protected long expiresTime;
    private Listener listener;
    private int errorCode;

    public TaskBase(Context context) {
        this.context = context;
    }

    public final Context getContext() {
        return context;
    }

    /** The context that storage (free space, mounts) is looked up with. */
    protected Context getStorageContext() {
        return context;
    }

    public final void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Name of the task in logs and tracking. */
    protected String getTag() {
        return getModeName();
    }

    protected String getModeName() {
        return "transfer";
    }

    protected final String getTrackingCategory() {
        return getTag();
    }

    /** Progress events are only worth making while someone listens. */
    protected final boolean isProgressMuted() {
        return listener == null;
    }

    protected final void notifyEvent(int event, int status) {
        dispatchEvent(event, status, null);
    }

    protected void dispatchEvent(int event, int status, Object data) {
        if (event == 2) {
            errorCode = status;
        }
        if (event == 1 || event == 2) {
            reportResult(event, status);
        }
        if (event == 1 && data == null && errorCode != 0) {
            data = errorCode;
        }
        Listener l = listener;
        if (l != null) {
            l.onEvent(this, event, status, data);
        }
    }

    /**
     * Takes a setting or a state from outside; here (2, code) records an error code that the final
     * event will carry. Subclasses take their own.
     */
    public void onEvent(int event, Object param) {
        if (event == 2 && param instanceof Integer) {
            errorCode = (Integer) param;
        }
    }

    public Object getProperty(int property) {
        return null;
    }

    public String getStatusMessage(int code) {
        switch (code) {
            case 1:
                return "FINISHED";
            case 2:
                return "ERROR";
            case 10:
                return "PREPARING";
            case 257:
                return "SUCCESS";
            case 258:
                return "CANCELLED";
            case 259:
                return "FAILED";
            case 514:
                return "ERROR_BAD_RESPONSE";
            case 515:
                return "ERROR_NETWORK";
        }
        return "ERROR_UNKNOWN_" + code;
    }

    /** The cause sent to the server for an error code. */
    public String getErrorCode(int code) {
        switch (code) {
            case 514:
                return "SERVER_RESPONSE_ERROR";
            case 515:
                return "NETWORK_ERROR";
        }
        return "UNKNOWN_ERROR";
    }

    /** Called for each error and for the final result; subclasses report them to tracking. */
    protected void reportResult(int result, int status) {
    }

    protected final void trackEvent(String category, String action, String label) {
        Log.i("Tracking", category + " " + action + " " + label);
    }

    protected final void trackValue(String category, String action, String label, long value) {
        Log.i("Tracking", category + " " + action + " " + label + "=" + value);
    }

    protected final void trackProperties(String category, Map<String, String> properties) {
        Log.i("Tracking", category + " " + properties);
    }

    /** Waits 3 s before the next attempt, less if the task is cancelled meanwhile. */
    protected final void delayRetry() {
        for (int i = 0; i < 30 && !cancelled.get(); i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Asks the server to set up the transfer (key, server, mode) and fills in the task's fields. */
    protected abstract void startTransfer() throws TransferException, IOException, JSONException;

    /**
     * Sets up who this client is and the connection to the server named by the settings, then
     * starts the transfer with the server.
     */
    protected void initialize() throws TransferException {
        device = new Device(getDeviceId(context));
        clientConfig = new ClientSettings(context.getPackageName(), getVersion(context));
        profile = getTag();
        connection = new JsonHttpClient();
        try {
            baseUrl = ClientSettings.serverUrl(context);
        } catch (MalformedURLException e) {
            throw new TransferException(515, e.getMessage());
        }
        try {
            startTransfer();
        } catch (IOException e) {
            throw new TransferException(515, e.getMessage());
        } catch (JSONException e) {
            throw new TransferException(514, e.getMessage());
        }
    }

    /** A random id made on first use and kept in the "transfer" preferences. */
    private static synchronized String getDeviceId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("transfer", Context.MODE_PRIVATE);
        String id = prefs.getString("device_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("device_id", id).commit();
        }
        return id;
    }

    private static String getVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
