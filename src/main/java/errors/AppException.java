package errors;

/**
 * A failure of the app itself, such as a missing addon; the message says what is missing.
 */
public class AppException extends Exception {
	public AppException(String message) {
		super(message);
	}
}
