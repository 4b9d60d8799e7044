package errors;

import java.io.IOException;

/**
 * Access to a storage was denied. Built from the server's failed response (the cause), it means
 * the session was rejected and the user has to log in again; otherwise the credentials are
 * missing or wrong and the login form is shown.
 */
public class AuthException2 extends IOException {
	public final boolean loginRequired;

	public AuthException2() {
		loginRequired = false;
	}

	public AuthException2(String message) {
		super(message);
		loginRequired = false;
	}

	public AuthException2(Throwable cause) {
		super(cause);
		loginRequired = true;
	}
}
