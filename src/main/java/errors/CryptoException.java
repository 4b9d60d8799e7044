package errors;

import java.io.IOException;

/**
 * The server could not be reached (refused, no route, timed out).
 */
public class CryptoException extends IOException {
	public CryptoException() {
	}

	public CryptoException(String message) {
		super(message);
	}
}
