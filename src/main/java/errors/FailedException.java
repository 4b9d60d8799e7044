package errors;

import java.io.IOException;

/**
 * The operation failed without a more precise reason.
 */
public class FailedException extends IOException {
}
