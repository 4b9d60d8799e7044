package errors;

/**
 * The server has no more connections for us. The connection limit is saved for the server
 * first, so trying again can pass.
 */
public class ConnectionLimitException extends RetryableException {
}
