/*
 * Streams one task's Uri bytes, from offset to totalSize, into a GET response body while HttpCore
 * writes the entity.
 */
package com.obderia.proxy;

import android.net.Uri;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;

import org.apache.http.entity.ContentProducer;

final class RangeContentWriter implements ContentProducer {
    final URL url;
    final Uri uri;
    final LocalServer.RequestHandler handler;
    final long offset;
    final long totalSize;

    RangeContentWriter(LocalServer.RequestHandler requestHandler, Uri uri, long offset, long totalSize, URL url) {
        this.handler = requestHandler;
        this.uri = uri;
        this.offset = offset;
        this.totalSize = totalSize;
        this.url = url;
    }

    public final void writeTo(OutputStream outstream) {
        try {
            this.handler.server.copyUriToStream(this.uri, this.offset, this.totalSize, this.url, outstream);
        } catch (IOException e) {
            // A failed copy cancels the session instead of propagating. The URL is still marked
            // served, so the session's wait can end.
            this.handler.server.cancel();
        } finally {
            this.handler.server.servedUrls.add(this.url);
        }
    }
}
