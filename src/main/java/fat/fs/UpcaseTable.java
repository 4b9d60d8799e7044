package fat.fs;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The volume's up-case table: for each UTF-16 unit its upper case. On disk a 0xFFFF unit is
 * followed by the count of units that map to themselves.
 */
final class UpcaseTable {

    private final char[] table = new char[0x10000];

    UpcaseTable(ByteBuffer data) {
        data.order(ByteOrder.LITTLE_ENDIAN);
        int c = 0;
        while (data.remaining() >= 2 && c < table.length) {
            char v = data.getChar();
            if (v == 0xFFFF && data.remaining() >= 2) {
                int skip = data.getChar();
                for (int end = Math.min(c + skip, table.length); c < end; c++) {
                    table[c] = (char) c;
                }
            } else {
                table[c++] = v;
            }
        }
        for (; c < table.length; c++) {
            table[c] = (char) c;
        }
    }

    char toUpper(char c) {
        return table[c];
    }

    boolean equalsIgnoreCase(String a, String b) {
        if (a.length() != b.length()) {
            return false;
        }
        for (int i = 0; i < a.length(); i++) {
            if (toUpper(a.charAt(i)) != toUpper(b.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
