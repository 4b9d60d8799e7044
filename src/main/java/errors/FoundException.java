package errors;

/**
 * Ends a search walk early and carries the item that was found.
 */
public class FoundException extends RuntimeException {
	public final Object result;

	public FoundException(Object result) {
		this.result = result;
	}
}
