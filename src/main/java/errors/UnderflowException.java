package errors;

import java.io.IOException;

/**
 * The server's reply was shorter than the protocol requires.
 */
public class UnderflowException extends IOException {
	public UnderflowException(String message) {
		super(message);
	}
}
