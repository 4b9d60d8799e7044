/*
 * Sends one JSON body to a URL and returns the parsed JSON reply. request adds task_time and
 * serializes the object. executeRequest opens the HttpURLConnection, sets authentication and
 * custom headers, writes the body and reads the whole reply as text. disconnect may be called from
 * another thread to abort the request. The connection field and the closeRequested flag are shared
 * between executeRequest and disconnect, so an instance runs one request at a time.
 */
package com.selrorel.client.sdk.api;

import android.text.TextUtils;
import android.util.Base64;

import com.lordalor.transfer.ClientSettings;
import com.share.client.transfer.request.RequestInterceptor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonHttpClient {

    protected ClientSettings auth;
    public String apiKey;
    private HttpURLConnection connection;
    public int responseCode;
    public boolean skipPostMethod = false;
    public int readTimeoutSeconds;
    public long taskTime;
    /**
     * True means a close was requested; executeRequest clears it and checks it after connecting
     * and again after the response code arrives.
     */
    private AtomicBoolean closeRequested = new AtomicBoolean(true);
    /**
     * Filled by addHeader and applied after the built-in headers, so an entry with the same name
     * replaces them.
     */
    private Map<String, String> headers = new HashMap<>();

    private String executeRequest(URL url, String body) throws IOException {
        String result;
        this.responseCode = 0;
        this.closeRequested.set(false);
        this.connection = (HttpURLConnection) url.openConnection();
        this.connection.setConnectTimeout(10000);
        if (this.readTimeoutSeconds > 0)
            this.connection.setReadTimeout(this.readTimeoutSeconds * 1000);
        this.connection.setDoInput(true);
        this.connection.setRequestProperty("User-Agent", "paprika/1.0");
        this.connection.setRequestProperty("Paprika-Key", this.apiKey);
        this.connection.setRequestProperty("Content-Type", "application/json");
        // A non-empty access token takes priority and sends Bearer. Otherwise Basic is sent only
        // if deviceId and password are both non-empty, and if not, no Authorization header is
        // sent.
        if (this.auth != null) {
            if (!TextUtils.isEmpty(this.auth.accessToken)) {
                this.connection.setRequestProperty("Authorization", "Bearer " + this.auth.accessToken);
            } else if (!(TextUtils.isEmpty(this.auth.deviceId) || TextUtils.isEmpty(this.auth.password))) {
                // The bytes use the platform default charset; NO_WRAP keeps the encoded value on
                // one header line.
                String encoded = Base64.encodeToString((this.auth.deviceId + ":" + this.auth.password).getBytes(), Base64.NO_WRAP);
                this.connection.setRequestProperty("Authorization", "Basic " + encoded);
            }
        }
        for (Map.Entry<String, String> entry : this.headers.entrySet()) {
            this.connection.setRequestProperty(entry.getKey(), entry.getValue());
        }
        // With skipPostMethod set, the default GET is kept and doOutput stays off, so the body is
        // never sent.
        if (!this.skipPostMethod) {
            this.connection.setRequestMethod("POST");
            if (body != null) {
                this.connection.setDoOutput(true);
            }
        }
        // Cleared again just before connect so that a disconnect call made while connecting is
        // caught by the check that follows.
        this.closeRequested.set(false);
        this.connection.connect();
        if (this.closeRequested.get()) {
            disconnect();
            throw new IOException("received close event.");
        }
        // True only for a POST with a non-null body.
        if (this.connection.getDoOutput()) {
            OutputStream out = this.connection.getOutputStream();
            OutputStreamWriter writer = new OutputStreamWriter(out);
            writer.write(body);
            writer.close();
        }
        // Blocks until the status line arrives; for error statuses getInputStream below throws
        // IOException, so no reply body is returned.
        this.responseCode = this.connection.getResponseCode();
        JsonHttpClient.this.getClass().getName();
        new StringBuilder("response code => ").append(this.responseCode);
        if (this.closeRequested.get()) {
            disconnect();
            throw new IOException("received close event.");
        }
        StringWriter stringWriter = new StringWriter();
        Reader br = new BufferedReader(new InputStreamReader(this.connection.getInputStream()));
        char[] buffer = new char[8192];
        try {
            while (true) {
                int charsRead = br.read(buffer);
                if (charsRead == -1) {
                    break;
                }
                stringWriter.write(buffer, 0, charsRead);
            }
        } catch (NullPointerException e) {
            throw new IOException(e.getMessage());
        } catch (IllegalStateException e2) {
            throw new IOException(e2.getMessage());
        }
        br.close();
        result = stringWriter.toString();
        disconnect();
        return result;
    }

    /**
     * When taskTime is nonzero, task_time is put into the caller's own object, so the argument is
     * changed. A blank or whitespace-only reply gives an empty JSONObject, and a non-JSON reply
     * throws JSONException.
     */
    public final JSONObject request(URL url, JSONObject object) throws IOException, JSONException {
        if (object == null) {
            object = new JSONObject();
        }
        if (this.taskTime != 0) {
            object.put("task_time", this.taskTime);
        }
        String data = object.toString();
        JsonHttpClient.this.getClass().getName();
        String.format("request %s [%s] => %s", new Object[]{url.toString(), this.auth == null ? "" : this.auth.accessToken != null ? this.auth.accessToken : this.auth.deviceId, data});

        String response = executeRequest(url, data).trim();
        JsonHttpClient.this.getClass().getName();
        String.format("response %s => %s", new Object[]{url.toString(), response});
        if (response.length() > 0) {
            try {
                return new JSONObject(response);
            } catch (JSONException e) {
                JsonHttpClient.this.getClass().getName();
                throw e;
            }
        }
        return new JSONObject();
    }

    /**
     * Each non-null interceptor edits the same object, in array order, before it is sent; a null
     * sendData is replaced with an empty object.
     */
    public final JSONObject requestWithInterceptors(URL url, JSONObject sendData, RequestInterceptor... interceptors) throws IOException, JSONException {
        for (RequestInterceptor interceptor : interceptors) {
            if (sendData == null) {
                sendData = new JSONObject();
            }
            if (interceptor != null) {
                interceptor.apply(sendData);
            }
        }
        return request(url, sendData);
    }

    /**
     * Does nothing before the first request. It sets the flag before disconnecting so an
     * executeRequest running on another thread throws instead of reading on.
     */
    public void disconnect() {
        if (this.connection == null) {
            return;
        }
        closeRequested.set(true);
        this.connection.disconnect();
    }

    public final void setAuth(ClientSettings clientSettings) {
        this.auth = clientSettings;
    }

    public final void addHeader(String name, String value) {
        this.headers.put(name, value);
    }
}
