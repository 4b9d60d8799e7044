package errors;

import java.io.IOException;

/**
 * The file is encrypted and needs a key to be opened.
 */
public class FileException extends IOException {
}
