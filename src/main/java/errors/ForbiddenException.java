package errors;

import java.io.IOException;

/**
 * The server forbids the operation.
 */
public class ForbiddenException extends IOException {
}
