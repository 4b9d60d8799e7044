package errors;

import java.io.IOException;

/**
 * The system denied the app a permission it needs for the path.
 */
public class PermissionDeniedException extends IOException {
}
