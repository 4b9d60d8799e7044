/*
 * Performs single HTTP transfers with OkHttp: download streams a local Uri's bytes to a URL as a
 * PUT body, and fetch GETs a URL into a Uri, resuming from an offset. Both go through
 * executeWithRetry, which retries connection failures and 404 replies for up to ten seconds. It
 * stores the in-flight Call so that cancel can abort it. Redirects are not followed; fetch reports
 * them as an HttpResponseException that carries the target URL.
 */
package com.obderia.proxy;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.share.client.transfer.util.FileTimeUtils;
import com.common.base.app.util.error.report.DocumentUtil;
import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.connection.RouteException;
import okio.BufferedSink;

public final class HttpTransfer extends BaseTransfer {
    /**
     * Shared by all instances. A read timeout of 0 means none, so a slow stream never ends a long
     * transfer.
     */
    private static final OkHttpClient client;
    /**
     * The most recent call, kept so that cancel can abort a request blocked in execute.
     */
    private Call call;

    static {
        OkHttpClient.Builder builder = new OkHttpClient.Builder().readTimeout(0L, TimeUnit.SECONDS);
        // Redirects come back as 3xx responses, so fetch can hand the Location back to its caller.
        builder.followRedirects(false);
        client = builder.build();
    }

    public HttpTransfer(Context context) {
        super(context);
    }

    private Response executeWithRetry(Request.Builder req) throws IOException {
        Response resp = null;
        long start = System.currentTimeMillis();
        // At most 19 attempts, but the 10 s deadline usually ends the loop first. With instant
        // failures there are 4 pauses of 200 ms and then pauses of 1 s, so the deadline fires
        // around the fourteenth attempt.
        for (int i = 1; i < 20; i++) {
            // Cancelling breaks out of the loop. A 404 response already held is returned;
            // otherwise the max-retries exception is thrown.
            if (cancelled.get()) {
                break;
            }
            try {
                call = client.newCall(req.build());
                Response next = call.execute();
                // An earlier 404 is closed only once the next response has arrived, so the latest
                // response is always the one kept.
                if (resp != null) {
                    resp.close();
                }
                resp = next;
                // 404 is treated as not yet available and retried; any other status, success or
                // error, ends the loop.
                if (resp.code() != 404) {
                    break;
                }
            } catch (ConnectException | SocketTimeoutException | RouteException e) {
                // retried after a short pause
            } catch (IOException e) {
                // Other I/O errors are not retried.
                throw e;
            } catch (RuntimeException e) {
                DocumentUtil.logException(e);
                // Runtime failures from OkHttp are logged and converted, so callers only handle
                // IOException.
                throw new IOException(e.getMessage());
            }
            // Checked after each unsuccessful attempt and measured from the first attempt, not per
            // attempt.
            if (System.currentTimeMillis() - start >= 10000) {
                throw new ConnectException("Active wait timeout");
            } else {
                try {
                    if (i < 5) {
                        Thread.sleep(200);
                    } else {
                        Thread.sleep(1000);
                    }
                } catch (InterruptedException e) {
                    DocumentUtil.logException(e);
                }
            }
        }
        if (resp != null) {
            return resp;
        }
        throw new ConnectException("Active max retries exceeded");
    }

    @Override
    public final void cancel() {
        // Sets the shared cancelled flag first so that executeWithRetry stops retrying, then
        // aborts the in-flight call.
        super.cancel();
        if (this.call != null) {
            this.call.cancel();
        }
    }

    @Override
    public final void download(final Uri uri, final long offset, final long totalSize, long lastModified, final URL url) throws HttpResponseException {
        final MediaType mediaType = MediaType.parse("application/octet-stream");
        // OkHttp produces the body on demand by calling writeTo while it sends, which copies the
        // Uri from offset up to totalSize.
        RequestBody requestBodyStream = new RequestBody() {
            @Override
            public final MediaType contentType() {
                return mediaType;
            }

            @Override
            public final long contentLength() {
                // The declared length is the remaining bytes: offset 400 of totalSize 1000 sends
                // 600.
                return totalSize - offset;
            }

            @Override
            public final void writeTo(BufferedSink sink) throws IOException {
                HttpTransfer.this.copyUriToStream(uri, offset, totalSize, url, sink.outputStream());
            }
        };

        Request.Builder req = new Request.Builder();
        req.url(url);
        req.header("User-Agent", "paprika/1.0");
        // Sends the local modification time so the receiving side can apply it to the stored file.
        if (lastModified > 0) {
            req.header("Last-Modified", formatHttpDate(lastModified));
        }
        if (offset > 0) {
            try {
                // Marks a resumed upload: offset 400 with size 1000 gives "bytes 400-1000/1000".
                req.header("Content-Range", String.format(Locale.ENGLISH, "bytes %d-%d/%d", Long.valueOf(offset), Long.valueOf(totalSize), Long.valueOf(totalSize)));
            } catch (IllegalArgumentException e) {
                DocumentUtil.logException(e);
            }
        }
        req.method("PUT", requestBodyStream);
        Response response = null;
        try {
            response = executeWithRetry(req);
            // Any non-2xx status, including a 404 still held when retries stop, becomes an
            // HttpResponseException.
            if (!response.isSuccessful()) {
                throw new HttpResponseException(response.code());
            }
        } catch (Throwable th) {
            // The body is closed on every path, then the original throwable is rethrown unchanged.
            if (response != null) {
                response.body().close();
            }
            // sneakyThrow lets any checked throwable pass through, although the method declares
            // only HttpResponseException.
            throw sneakyThrow(th);
        }
        if (response != null) {
            response.body().close();
        }
    }

    @Override
    public final void fetch(URL url, Uri uri, long offset) throws IOException {
        boolean redirect;
        Request.Builder req = new Request.Builder();
        req.url(url);
        req.header("User-Agent", "paprika/1.0");
        if (offset > 0) {
            // An open-ended range asks the server to resume at offset.
            req.header("Range", "bytes=" + offset + "-");
        }
        Response response = executeWithRetry(req);
        if (response == null) {
            throw new IOException("response is null.");
        }
        // These 3xx codes count as redirects. A redirect without Location falls through to the
        // status check and fails as a non-2xx response.
        switch (response.code()) {
            case 300:
            case 301:
            case 302:
            case 303:
            case 307:
            case 308:
                redirect = true;
                break;
            default:
                redirect = false;
                break;
        }
        if (redirect) {
            String location = response.header("Location");
            if (location != null) {
                response.close();
                throw new HttpResponseException(response.code(), new URL(location));
            }
        }
        if (response.isSuccessful()) {
            // The write position in the target. It stays 0 unless the server answers with a
            // Content-Range, and then its first number is used even if it differs from the
            // requested offset.
            long start = 0;
            String contentRange = response.header("Content-Range");
            if (contentRange != null) {
                Matcher m = Pattern.compile("bytes (\\d+)-(\\d*).*").matcher(contentRange);
                if (m.find()) {
                    try {
                        start = Long.parseLong(m.group(1));
                    } catch (NumberFormatException e) {
                        DocumentUtil.logException(e);
                    }
                }
            }
            ResponseBody body = response.body();

            // contentLength is -1 when it is unknown, and then the number of bytes transferred is
            // not checked.
            long contentLength = body.contentLength();
            long lastByteExclusive = -1;
            if (contentLength > 0) {
                // For example, a Content-Range start of 400 with a 600-byte body expects the copy
                // to end at 1000, and a short copy throws.
                lastByteExclusive = start + contentLength;
            }
            try {
                long transfered = copyStreamToUri(url, body.byteStream(), uri, start, contentLength);
                if (lastByteExclusive != -1 && lastByteExclusive != start + transfered) {
                    throw new IOException("Wrong transfer size.");
                }
            } finally {
                // Closed even when the copy fails, which releases the connection.
                body.close();
            }
            String last_modified = response.header("Last-Modified");
            if (last_modified != null) {
                long dateValue = parseHttpDate(last_modified);
                // A failed timestamp update is only logged, and the transfer still succeeds.
                if (uri != null && dateValue > 0 && !FileTimeUtils.setLastModified(this.context, uri, dateValue)) {
                    Log.e(getClass().getName(), "set modified time error: " + uri.getPath());
                }
            }
        } else {
            response.close();
            throw new HttpResponseException(response.code());
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
