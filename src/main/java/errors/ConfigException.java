package errors;

import java.io.IOException;

/**
 * A storage's configuration is missing or can't be used.
 */
public class ConfigException extends IOException {
}
