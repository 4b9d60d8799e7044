/*
 * Copies bytes between Android content URIs and streams for transfer subclasses, reporting
 * progress and optionally capping throughput. copyUriToStream reads a URI from an offset into a
 * caller's stream, and copyStreamToUri writes a caller's stream into a URI from an offset. Both
 * report START, then PROGRESS after each chunk, then END to the listener, and call throttle after
 * every chunk. The throttle baseline in startBytes and startTime is instance state that each copy
 * resets, so one instance should run one copy at a time. cancel only ends throttle's sleeping,
 * because the copy loops never read the flag.
 */
package com.obderia.proxy;

import android.content.Context;
import android.net.Uri;

import com.common.base.app.util.error.report.DocumentUtil;
import com.share.client.transfer.util.FileTimeUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BaseTransfer {
    /**
     * Set by cancel and read only by throttle, where it ends any pending sleep early.
     */
    protected AtomicBoolean cancelled = new AtomicBoolean();
    protected Context context;
    protected ProgressListener2 listener;
    /**
     * Cap in bytes per second, checked by throttle; 0 turns throttling off.
     */
    protected long maxSpeed;
    /**
     * Throttle baseline; 0 means there is no baseline yet, so the next throttle call records the
     * current byte count and time.
     */
    private long startBytes;
    private long startTime;

    /**
     * Phase codes passed as the last argument of onProgress.
     */
    public static final class ProgressPhase {
        public static final int START = 1;
        public static final int PROGRESS = 2;
        public static final int END = 3;
        private static final int[] VALUES = new int[]{START, PROGRESS, END};

        protected ProgressPhase() {
        }
    }

    public interface ProgressListener2 {
        /**
         * Exceptions thrown here propagate out of the copy methods.
         */
        void onProgress(URL url, long current, long total, int phase) throws FileNotFoundException;
    }

    /**
     * A non-static inner class, so an instance needs an enclosing BaseTransfer; it carries the
     * HTTP status and, optionally, the URL that produced it.
     */
    public final class HttpResponseException extends IOException {
        private int code;
        public URL url;

        HttpResponseException(int code){
            super("response code: " + code);
            this.code = code;
        }

        HttpResponseException(int code, URL url) {
            this(code);
            this.url = url;
        }
    }

    public abstract void download(Uri uri, long offset, long length, long total, URL url) throws HttpResponseException;

    public abstract void fetch(URL url, Uri uri, long offset) throws IOException;

    public BaseTransfer(Context context){
        this.context = context;
    }

    /**
     * Parses English day and month names plus a zone name. On a parse failure it logs and returns
     * 0, so a caller can't tell a bad date from the epoch.
     */
    protected static long parseHttpDate(String dateStr) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
        try {
            return dateFormat.parse(dateStr).getTime();
        } catch (ParseException e) {
            DocumentUtil.logException(e);
            return 0;
        }
    }

    /**
     * Always formats in GMT and appends the zone as literal text, e.g. 0 gives "Thu, 1 Jan 1970
     * 00:00:00 GMT" with an unpadded day.
     */
    protected static String formatHttpDate(long time) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss", Locale.ENGLISH);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        return dateFormat.format(new Date(time)) + " GMT";
    }

    // Sleeps in 100 ms steps while the average rate since the first call exceeds maxSpeed.
    private void throttle(long sentSize) {
        // Resetting startBytes here means a limit set later starts from a fresh baseline instead
        // of averaging over unthrottled bytes.
        if (this.maxSpeed == 0) {
            this.startBytes = 0;
            return;
        }
        if (this.startBytes == 0) {
            this.startTime = System.currentTimeMillis();
            this.startBytes = sentSize;
        }
        // At most 100 sleeps, so one call blocks for roughly 10 seconds at most even if the rate
        // stays high.
        for (int i = 0; i < 100; i++) {
            if (this.cancelled.get()) {
                return;
            }
            long timeDiff = System.currentTimeMillis() - this.startTime;
            // The division happens before the multiply. Example: a baseline of 20480 bytes and now
            // 1,020,480 after 500 ms gives 1,000,000 / 500 = 2000, times 1000 = 2,000,000 bytes/s,
            // above a 1,000,000 cap, so it sleeps and measures again.
            if (timeDiff != 0 && 1000 * ((sentSize - this.startBytes) / timeDiff) > this.maxSpeed) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // The interrupt is logged and the loop goes on; the thread's interrupt status
                    // is not restored.
                    DocumentUtil.logException(e);
                }
            } else {
                return;
            }
        }
    }

    protected final long copyUriToStream(Uri uri, long offset, long size, URL callbackUrl, OutputStream os) throws IOException {
        // Each read and write moves at most 20480 bytes; the input is wrapped in an 81920-byte
        // buffer after skipping.
        int BUFFER_SIZE = 20480;
        try {
            InputStream is = this.context.getContentResolver().openInputStream(uri);
            if (offset > 0) {
                // Skips until offset bytes are consumed, so the data lines up with progress from
                // offset.
                long remaining = offset;
                while (remaining > 0) {
                    long skipped = is.skip(remaining);
                    if (skipped <= 0) {
                        // skip may return 0 before the end, so a single read tells a stall apart
                        // from a real end of stream and also consumes one byte toward the offset.
                        if (is.read() < 0) {
                            throw new IOException("Unexpected end of stream");
                        }
                        skipped = 1;
                    }
                    remaining -= skipped;
                }
            }
            is = new BufferedInputStream(is, 81920);
            byte[] buffer = new byte[BUFFER_SIZE];
            if (this.listener != null) {
                this.listener.onProgress(callbackUrl, offset, size, ProgressPhase.START);
            }
            // Counting from offset makes progress an absolute position, e.g. offset 1000 plus 5000
            // copied reports 6000 and returns 5000.
            long sentSize = offset;
            // Clears the throttle baseline so the rate is measured over this copy only.
            this.startBytes = 0;
            try {
                while (true) {
                    int readLength = is.read(buffer, 0, BUFFER_SIZE);
                    if (readLength < 0) {
                        break;
                    }
                    os.write(buffer, 0, readLength);
                    sentSize += readLength;
                    if (this.listener != null) {
                        this.listener.onProgress(callbackUrl, sentSize, size, ProgressPhase.PROGRESS);
                    }
                    throttle(sentSize);
                }
            } catch (Throwable th) {
                if (this.listener != null) {
                    this.listener.onProgress(callbackUrl, sentSize, size, ProgressPhase.END);
                }
                try {
                    is.close();
                    // The caller's output stream is closed here on both paths, so it can't be
                    // reused after this call.
                    os.close();
                } catch (IOException e2) {
                }
                throw th;
            }
            if (this.listener != null) {
                this.listener.onProgress(callbackUrl, sentSize, size, ProgressPhase.END);
            }
            try {
                is.close();
                os.close();
            } catch (IOException e) {
            }
            return sentSize - offset;
        } catch (Throwable th) {
            // Rethrows the throwable unchanged; the throw keyword is there only so the method
            // compiles, since sneakyThrow never returns.
            throw sneakyThrow(th);
        }
    }

    protected final long copyStreamToUri(URL callbackUrl, InputStream is, Uri uri, long offset, long size) throws IOException {
        OutputStream fileOutputStream;
        int BUFFER_SIZE = 20480;
        long sentSize = offset;
        this.startBytes = 0;
        if (uri != null) {
            boolean success;
            // Goes ahead if either FileTimeUtils call returns true; createFile is tried only when
            // prepareFile returns false.
            if (FileTimeUtils.prepareFile(this.context, uri) || FileTimeUtils.createFile(this.context, uri)) {
                success = true;
            } else {
                success = false;
            }
            if (success) {
                // With an offset the file opens in append mode and the channel is moved to offset,
                // so writes resume exactly there; otherwise "w" writes from the start. The cast
                // throws ClassCastException if the resolver returns a different stream type.
                FileOutputStream os = (FileOutputStream) this.context.getContentResolver().openOutputStream(uri, offset > 0 ? "wa" : "w");
                FileChannel channel = os.getChannel();
                if (offset > 0) {
                    channel.position(offset);
                }
                fileOutputStream = new BufferedOutputStream(Channels.newOutputStream(channel), 81920);
            } else {
                throw new IOException("Failed to create file");
            }
        } else {
            // A null uri gives a sink whose only write method discards each byte, so the input is
            // still read, counted, reported and throttled but never stored.
            fileOutputStream = new OutputStream() {
                public final void write(int i) {
                }
            };
        }
        byte[] buffer = new byte[BUFFER_SIZE];
        if (this.listener != null) {
            this.listener.onProgress(callbackUrl, offset, size, ProgressPhase.START);
        }
        try {
            while (true) {
                int readLength = is.read(buffer, 0, BUFFER_SIZE);
                if (readLength < 0) {
                    break;
                }
                fileOutputStream.write(buffer, 0, readLength);
                sentSize += readLength;
                if (this.listener != null) {
                    this.listener.onProgress(callbackUrl, sentSize, size, ProgressPhase.PROGRESS);
                }
                throttle(sentSize);
            }
        } catch (Throwable th) {
            if (this.listener != null) {
                this.listener.onProgress(callbackUrl, sentSize, size, ProgressPhase.END);
            }
            try {
                fileOutputStream.close();
                is.close();
            } catch (IOException e) {
            }
            throw th;
        }
        if (this.listener != null) {
            this.listener.onProgress(callbackUrl, sentSize, size, ProgressPhase.END);
        }
        // On success an error from closing the output propagates, since it can mean buffered bytes
        // were not written, while an error from closing the input is ignored.
        try {
            fileOutputStream.close();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
            }
        }
        return sentSize - offset;
    }

    public void cancel() {
        this.cancelled.set(true);
    }

    public void setMaxSpeed(long v){
        maxSpeed = v;
    }

    public final void setListener(ProgressListener2 listener) {
        this.listener = listener;
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
