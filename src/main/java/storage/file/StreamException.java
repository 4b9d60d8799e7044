package storage.file;

import java.io.IOException;

/**
 * A read or write on a seekable data stream failed: the end of the stream was reached, or the
 * data could not be decoded or encoded (the cause).
 */
public class StreamException extends IOException {

    public StreamException(String message) {
        super(message);
    }

    public StreamException(String message, Throwable cause) {
        super(message, cause);
    }

}
