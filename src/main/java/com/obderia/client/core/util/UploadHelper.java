package com.obderia.client.core.util;

import java.io.IOException;
import java.net.URL;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Puts a small piece of data, such as a thumbnail, at the address the server gave for it.
 */
public final class UploadHelper {
    private static final OkHttpClient client = new OkHttpClient();

    private UploadHelper() {
    }

    public static void upload(URL url, byte[] data) throws IOException {
        Request request = new Request.Builder()
                .url(url)
                .header("User-Agent", "paprika/1.0")
                .put(RequestBody.create(data, MediaType.parse("application/octet-stream")))
                .build();
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("response code: " + response.code());
            }
        }
    }
}
