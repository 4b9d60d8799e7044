package errors;

/**
 * An intent asked for an action that is not handled.
 */
public class UnsupportedActionException extends UnsupportedOperationException {
}
