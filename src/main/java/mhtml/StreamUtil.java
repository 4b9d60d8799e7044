/*
 * Copies one stream into another in 16 KiB chunks until the input ends, and leaves both streams
 * open.
 */
package mhtml;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamUtil {
    public static int copy(InputStream input, OutputStream output) throws IOException {
        long size = 0;
        byte[] buffer = new byte[1024 * 16];
        for (int n; -1 != (n = input.read(buffer)); ) {
            output.write(buffer, 0, n);
            size += n;
        }
        // The count is kept in a long, and -1 is returned once it exceeds Integer.MAX_VALUE.
        return size > Integer.MAX_VALUE ? -1 : (int) size;
    }

}
