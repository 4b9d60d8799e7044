package errors;

import java.io.IOException;

/**
 * The connection was in a state that can't serve the request; the cause tells which.
 */
public class StateException extends IOException {
	public StateException(Throwable cause) {
		super(cause);
	}
}
