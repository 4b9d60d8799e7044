/*
 * Reads big-endian integers and C-style strings out of byte arrays, and copies slices of them.
 * Copies are made with System.arraycopy, so a bad offset or length throws.
 */
package app.mobi;

import app.util.CommonUtils;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

public final class ByteUtils {
    /**
     * Folds the bytes in as big-endian unsigned values. For example, {0x01, 0x02} gives 258. With
     * more than four bytes, the high bytes are shifted out of the int.
     */
    public static int readInt(byte[] inputBytes) {
        int accumulator = 0;
        for (byte currentByte : inputBytes) {
            // Masking with 255 stops a negative byte from sign-extending across the accumulator.
            accumulator = (accumulator << 8) + (currentByte & 255);
        }
        return accumulator;
    }

    public static String readCString(byte[] buffer,
                                     Charset charset) {
        if (buffer == null || buffer.length == 0) {
            return "";
        }
        // Finds the first zero byte. Text after it is ignored, and with no zero byte the whole
        // buffer is used.
        int terminatorPos = -1;
        int currentIndex = 0;
        while (currentIndex < buffer.length) {
            if (buffer[currentIndex] == (byte) 0) {
                terminatorPos = currentIndex;
                break;
            }
            currentIndex++;
        }
        // Decoding goes through CommonUtils when a charset is given. If that decoding fails, it
        // falls back to the platform-default decoding below.
        if (charset != null) {
            try {
                if (terminatorPos == -1) {
                    return CommonUtils.decodeStringWithCharset(buffer, charset);
                }
                return CommonUtils.decodeStringRange(buffer, 0, terminatorPos, charset);
            } catch (UnsupportedEncodingException e) {
            }
        }
        if (terminatorPos == -1) {
            return new String(buffer);
        }
        return new String(buffer, 0, terminatorPos);
    }

    public static boolean startsWith(byte[] input, byte[] prefix) {
        if (input.length < prefix.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (input[i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }

    public static byte[] copyFrom(byte[] buffer, int offset) {
        // Returns the tail of the buffer from offset to the end. An offset equal to the length
        // gives an empty array.
        byte[] remainder = new byte[(buffer.length - offset)];
        System.arraycopy(buffer, offset, remainder, 0, buffer.length - offset);
        return remainder;
    }

    public static byte[] copyRange(byte[] buffer, int offset, int length) {
        byte[] slice = new byte[length];
        System.arraycopy(buffer, offset, slice, 0, length);
        return slice;
    }

    public static int readIntAt(byte[] buffer, int offset, int length) {
        return readInt(copyRange(buffer, offset, length));
    }

    public static long readLong(byte[] buffer) {
        long value = 0;
        for (byte currentByte : buffer) {
            value = (value << 8) + ((long) (currentByte & 255));
        }
        return value;
    }

    /**
     * Reads four bytes into a long, so a high bit set gives a large positive value instead of the
     * negative int that readInt would give.
     */
    public static long readUInt32At(byte[] buffer, int offset) {
        return readLong(copyRange(buffer, offset, 4));
    }

    public static String toArrayString(byte[] buffer) {
        if (buffer == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        builder.append("{ ");
        int idx = 0;
        for (byte currentByte : buffer) {
            if (idx > 0) {
                builder.append(", ");
            }
            // Prints each byte as 0 to 255 rather than as a signed value.
            builder.append(currentByte & 255);
            idx++;
        }
        builder.append(" }");
        return builder.toString();
    }

    /**
     * Passes a null charset, so the text is always decoded with the platform default.
     */
    public static String readString(byte[] buffer, int offset, int length) {
        return readCString(copyRange(buffer, offset, length), null);
    }
}
