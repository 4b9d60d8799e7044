package errors;

/**
 * The storage can't do this operation.
 */
public class UnsupportedException extends UnsupportedOperationException {
}
