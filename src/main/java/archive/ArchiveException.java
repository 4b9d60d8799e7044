package archive;

import java.io.IOException;

/**
 * An archive could not be read or written. The code, when known, tells why: 4 the file is not an
 * archive, 6 the archive is corrupted; -1 otherwise.
 */
public class ArchiveException extends IOException {
	public final int code;

	public ArchiveException() {
		code = -1;
	}

	public ArchiveException(String message) {
		super(message);
		code = -1;
	}

	public ArchiveException(Throwable cause) {
		super(cause);
		code = -1;
	}

	public ArchiveException(String message, Throwable cause) {
		super(message, cause);
		code = -1;
	}

	public ArchiveException(String message, int code) {
		super(message);
		this.code = code;
	}
}
