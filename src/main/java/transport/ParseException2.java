package transport;

import java.io.IOException;

/**
 * A server's reply could not be parsed.
 */
public class ParseException2 extends IOException {
}
