package errors;

/**
 * An item can't take part in the operation; the message tells the user why.
 */
public class ItemException extends Exception {
	public ItemException(String message) {
		super(message);
	}
}
