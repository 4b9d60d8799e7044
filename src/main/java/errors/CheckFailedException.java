package errors;

import java.io.IOException;

/**
 * An item failed the check made before it is used, e.g. it can't be read.
 */
public class CheckFailedException extends IOException {
}
