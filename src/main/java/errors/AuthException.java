package errors;

import java.io.IOException;

/**
 * The server rejected the user name or password.
 */
public class AuthException extends IOException {
	public AuthException() {
	}

	public AuthException(String message) {
		super(message);
	}

	public AuthException(Throwable cause) {
		super(cause);
	}
}
