package errors;

import java.io.IOException;

/**
 * The storage refused access to a path. A retryable denial (a locked folder) makes the listing
 * reload instead of showing "access denied".
 */
public class AccessDeniedException extends IOException {
	public final boolean retryable;

	public AccessDeniedException(String message) {
		this(message, false);
	}

	public AccessDeniedException(String message, boolean retryable) {
		super(message);
		this.retryable = retryable;
	}
}
