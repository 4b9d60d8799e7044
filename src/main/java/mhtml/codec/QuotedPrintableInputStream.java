package mhtml.codec;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * Decodes quoted-printable (RFC 2045) from the wrapped stream: "=XX" gives the byte 0xXX, "=" at
 * the end of a line (spaces or tabs may stand between) is a soft line break and gives nothing.
 * Any other "=" sequence is passed on unchanged.
 */
public final class QuotedPrintableInputStream extends InputStream {
    private final PushbackInputStream in;
    private final ByteQueue decoded = new ByteQueue();
    private boolean eof;

    public QuotedPrintableInputStream(InputStream in) {
        this.in = new PushbackInputStream(in, 2);
    }

    @Override
    public int read() throws IOException {
        while (decoded.buffer.size() == 0) {
            if (eof) {
                return -1;
            }
            decodeNext();
        }
        return decoded.buffer.poll() & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        int n = 0;
        while (n < len) {
            // Stops early rather than block once something was read and the source has nothing
            // ready.
            if (n > 0 && decoded.buffer.size() == 0 && in.available() <= 0) {
                break;
            }
            final int c = read();
            if (c == -1) {
                break;
            }
            b[off + n++] = (byte) c;
        }
        return n == 0 ? -1 : n;
    }

    @Override
    public void close() throws IOException {
        in.close();
    }

    private void decodeNext() throws IOException {
        final int b = in.read();
        if (b == -1) {
            eof = true;
            return;
        }
        if (b != '=') {
            decoded.write((byte) b);
            return;
        }
        int c1 = in.read();
        // Spaces or tabs after "=" are only allowed before a soft line break.
        final ByteQueue blanks = new ByteQueue();
        while (c1 == ' ' || c1 == '\t') {
            blanks.write((byte) c1);
            c1 = in.read();
        }
        if (c1 == '\n') {
            return;
        }
        if (c1 == '\r') {
            final int c2 = in.read();
            if (c2 != '\n' && c2 != -1) {
                in.unread(c2);
            }
            return;
        }
        if (blanks.buffer.size() > 0 || c1 == -1) {
            decoded.write((byte) '=');
            while (blanks.buffer.size() > 0) {
                decoded.write(blanks.buffer.poll());
            }
            if (c1 != -1) {
                in.unread(c1);
            }
            return;
        }
        final int c2 = in.read();
        final int hi = Character.digit(c1, 16);
        final int lo = c2 == -1 ? -1 : Character.digit(c2, 16);
        if (hi >= 0 && lo >= 0) {
            decoded.write((byte) ((hi << 4) | lo));
        } else {
            decoded.write((byte) '=');
            decoded.write((byte) c1);
            if (c2 != -1) {
                in.unread(c2);
            }
        }
    }
}
