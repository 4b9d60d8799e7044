package errors;

import java.io.IOException;

/**
 * The operation is not possible on this item.
 */
public class NotPossibleException extends IOException {
}
