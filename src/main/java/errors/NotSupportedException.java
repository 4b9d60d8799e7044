package errors;

/**
 * The storage or item does not support the operation.
 */
public class NotSupportedException extends UnsupportedOperationException {
	public NotSupportedException(String message) {
		super(message);
	}
}
