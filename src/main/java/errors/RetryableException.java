package errors;

import java.io.IOException;

/**
 * A failure that may pass when the operation is tried again.
 */
public class RetryableException extends IOException {
}
