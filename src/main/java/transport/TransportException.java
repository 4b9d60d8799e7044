package transport;

import java.io.IOException;

/**
 * The transfer to or from a remote storage broke off.
 */
public class TransportException extends IOException {
}
