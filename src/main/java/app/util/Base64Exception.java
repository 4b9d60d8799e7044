/*
 * Checked I/O error raised when base-64 input fails to decode.
 */
package app.util;

import java.io.IOException;

public final class Base64Exception extends IOException {

    public Base64Exception(String s) {
        super(s);
    }

}
