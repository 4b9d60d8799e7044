package errors;

import java.io.IOException;

/**
 * The path or item does not exist, or can't be resolved.
 */
public class DecodeException extends IOException {
	public DecodeException() {
	}

	public DecodeException(String message) {
		super(message);
	}
}
