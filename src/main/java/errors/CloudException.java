package errors;

import java.io.IOException;

/**
 * A cloud storage service failed the request.
 */
public class CloudException extends IOException {
}
