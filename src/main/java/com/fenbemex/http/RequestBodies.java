/*
 * Builds OkHttp request bodies that copy an InputStream into the request in chunks. Each chunk is
 * reported to an optional ProgressListener, and the copy stops when the creating thread is
 * interrupted. An optional OutputWrapper can insert its own stream between the body and the
 * request's sink; that wrapped sink is closed after writing, while an unwrapped sink is only
 * flushed.
 */
package com.fenbemex.http;

import app.util.DebugLog;

import com.fenbemex.ProgressListener;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.internal.Util;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public final class RequestBodies {

    public interface OutputWrapper {
        /**
         * Receives the stream leading to the request. Bytes written to the returned stream are
         * what reach the request.
         */
        OutputStream wrap(OutputStream outputStream) throws IOException;
    }

    public static RequestBody createBody(MediaType contentType, InputStream in, long length, ProgressListener pl) {
        return createBody(contentType, in, length, pl, null, false);
    }

    public static RequestBody createBody(final MediaType contentType, final InputStream in, final long length, final ProgressListener pl, final OutputWrapper wrapper, final boolean usingWrapper) {
        // Captured at creation: writeTo checks this thread's interrupt flag, whichever thread
        // later runs writeTo.
        final Thread bodyThread = Thread.currentThread();
        return new RequestBody() {
            // Running total over every writeTo call, used only for the log line.
            long bytesWritten;

            @Override
            public final MediaType contentType() {
                return contentType;
            }

            @Override
            public final long contentLength() {
                // Passed through unchanged and also handed to the progress listener as the total.
                return length;
            }

            @Override
            public final void writeTo(BufferedSink sink) {
                try {
                    if (usingWrapper && wrapper != null) {
                        // FilterOutputStream by default writes arrays byte by byte, so write
                        // passes whole ranges through. close only flushes, so closing the
                        // wrapper's chain leaves the request's own stream open.
                        sink = Okio.buffer(Okio.sink(wrapper.wrap(new FilterOutputStream(sink.outputStream()) {
                            @Override
                            public void write(byte[] b, int off, int len) throws IOException {
                                out.write(b, off, len);
                            }

                            @Override
                            public void close() throws IOException {
                                flush();
                            }
                        })));
                    }
                    Source s = null;
                    try {
                        s = Okio.source(in);
                        long total = 0;
                        while (true) {
                            // Reads at most 8192 bytes straight into the sink's buffer.
                            // emitCompleteSegments then pushes full segments on, so the whole
                            // input is never buffered at once.
                            long read = s.read(sink.buffer(), 8192);
                            if (read == -1) {
                                break;
                            }
                            sink.emitCompleteSegments();
                            total += read;
                            if (pl != null) {
                                try {
                                    // The listener gets the size of each chunk, not a running
                                    // total. A 20000-byte input gives calls of at most 8192 bytes
                                    // each, summing to 20000.
                                    pl.onProgress(read, length);
                                } catch (InterruptedException e) {
                                    // An interrupt from the listener becomes an
                                    // InterruptedIOException, which aborts the write.
                                    throw new InterruptedIOException();
                                }
                            }
                            if (bodyThread.isInterrupted()) {
                                throw new InterruptedIOException();
                            }
                        }
                        this.bytesWritten += total;
                        DebugLog.logDebugTag("BodyUtil", "Wrote: " + this.bytesWritten);
                    } catch (Throwable th2) {
                        // On any failure both ends are closed before the error is rethrown.
                        Util.closeQuietly(sink);
                        Util.closeQuietly(s);
                        throw th2;
                    }
                    // a part of a multipart body shares the request's sink with the parts after it:
                    // only a sink of its own (the wrapper's) is closed
                    if (usingWrapper && wrapper != null) {
                        Util.closeQuietly(sink);
                    } else {
                        sink.flush();
                    }
                    Util.closeQuietly(s);
                } catch (Throwable th) {
                    // writeTo is overridden without a throws clause, so checked exceptions must
                    // escape this way.
                    throw rethrowUnchecked(th);
                }
            }

            // Rethrows checked exceptions without declaring them.
            @SuppressWarnings("unchecked")
            private <T extends Throwable> RuntimeException rethrowUnchecked(Throwable th) throws T {
                throw (T) th;
            }
        };
    }
}
