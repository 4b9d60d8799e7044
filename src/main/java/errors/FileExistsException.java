package errors;

import java.io.IOException;

/**
 * The target already holds an item of that name.
 */
public class FileExistsException extends IOException {
}
