package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;


import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How a Windows shortcut found on a share or opened in the viewer is turned into its target. */
@RunWith(RobolectricTestRunner.class)
public class LnkParserTest {

    @Test
    public void targetsOfShellLinks() {
        // a folder on a local volume, with an item ID list to skip and Unicode paths in LinkInfo
        LnkParser lnk = new LnkParser(link(0x01 | 0x02, 0x10, localInfo("C:\\Users\\", "Docs"), null));
        assertEquals("C:\\Users\\Docs", lnk.getTarget());
        assertTrue(lnk.isDirectory);
        assertTrue(lnk.local);
        assertFalse(lnk.isRelative);

        // a file on a network share becomes an smb:// URL
        lnk = new LnkParser(link(0x02, 0x20, networkInfo("\\\\server\\share", "dir\\a.txt"), null));
        assertEquals("smb://server/share/dir/a.txt", lnk.getTarget());
        assertFalse(lnk.isDirectory);
        assertFalse(lnk.local);
        assertFalse(lnk.isRelative);

        // no LinkInfo: the relative path (after the name string) is the target
        lnk = new LnkParser(link(0x04 | 0x08 | 0x80, 0x20, null, ".\\sub\\b.doc"));
        assertEquals("sub/b.doc", lnk.getTarget());
        assertTrue(lnk.isRelative);

        // anything else is refused
        try {
            new LnkParser("not a shortcut, only some text that is long enough to hold a header........".getBytes());
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    private static byte[] link(int flags, int attributes, byte[] linkInfo, String relativePath) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] header = new byte[0x4C];
        putInt(header, 0, 0x4C);
        byte[] clsid = {0x01, 0x14, 0x02, 0, 0, 0, 0, 0, (byte) 0xC0, 0, 0, 0, 0, 0, 0, 0x46};
        System.arraycopy(clsid, 0, header, 4, 16);
        putInt(header, 0x14, flags);
        putInt(header, 0x18, attributes);
        out.write(header, 0, header.length);
        if ((flags & 0x01) != 0) {
            out.write(new byte[]{6, 0, 1, 2, 3, 4, 5, 6}, 0, 8);
        }
        if (linkInfo != null) {
            out.write(linkInfo, 0, linkInfo.length);
        }
        if ((flags & 0x04) != 0) {
            writeString(out, "A shortcut");
        }
        if (relativePath != null) {
            writeString(out, relativePath);
        }
        return out.toByteArray();
    }

    private static void writeString(ByteArrayOutputStream out, String s) {
        out.write(s.length());
        out.write(0);
        byte[] chars = s.getBytes(StandardCharsets.UTF_16LE);
        out.write(chars, 0, chars.length);
    }

    // LinkInfo with a 0x24 header, so the Unicode base path and suffix are used
    private static byte[] localInfo(String base, String suffix) {
        byte[] ansiBase = zeroEnded(base.getBytes(StandardCharsets.ISO_8859_1), 1);
        byte[] ansiSuffix = zeroEnded(suffix.getBytes(StandardCharsets.ISO_8859_1), 1);
        byte[] wideBase = zeroEnded(base.getBytes(StandardCharsets.UTF_16LE), 2);
        byte[] wideSuffix = zeroEnded(suffix.getBytes(StandardCharsets.UTF_16LE), 2);
        int volumeOffset = 0x24, baseOffset = volumeOffset + 4;
        int suffixOffset = baseOffset + ansiBase.length;
        int wideBaseOffset = suffixOffset + ansiSuffix.length;
        int wideSuffixOffset = wideBaseOffset + wideBase.length;
        byte[] info = new byte[wideSuffixOffset + wideSuffix.length];
        putInt(info, 0, info.length);
        putInt(info, 4, 0x24);
        putInt(info, 8, 0x01);
        putInt(info, 12, volumeOffset);
        putInt(info, 16, baseOffset);
        putInt(info, 24, suffixOffset);
        putInt(info, 28, wideBaseOffset);
        putInt(info, 32, wideSuffixOffset);
        putInt(info, volumeOffset, 4);
        System.arraycopy(ansiBase, 0, info, baseOffset, ansiBase.length);
        System.arraycopy(ansiSuffix, 0, info, suffixOffset, ansiSuffix.length);
        System.arraycopy(wideBase, 0, info, wideBaseOffset, wideBase.length);
        System.arraycopy(wideSuffix, 0, info, wideSuffixOffset, wideSuffix.length);
        return info;
    }

    // LinkInfo with a 0x1C header and ANSI strings only
    private static byte[] networkInfo(String netName, String suffix) {
        byte[] name = zeroEnded(netName.getBytes(StandardCharsets.ISO_8859_1), 1);
        byte[] ansiSuffix = zeroEnded(suffix.getBytes(StandardCharsets.ISO_8859_1), 1);
        int netOffset = 0x1C, suffixOffset = netOffset + 0x14 + name.length;
        byte[] info = new byte[suffixOffset + ansiSuffix.length];
        putInt(info, 0, info.length);
        putInt(info, 4, 0x1C);
        putInt(info, 8, 0x02);
        putInt(info, 20, netOffset);
        putInt(info, 24, suffixOffset);
        putInt(info, netOffset, 0x14 + name.length);
        putInt(info, netOffset + 8, 0x14);
        System.arraycopy(name, 0, info, netOffset + 0x14, name.length);
        System.arraycopy(ansiSuffix, 0, info, suffixOffset, ansiSuffix.length);
        return info;
    }

    private static byte[] zeroEnded(byte[] s, int zeros) {
        byte[] out = new byte[s.length + zeros];
        System.arraycopy(s, 0, out, 0, s.length);
        return out;
    }

    private static void putInt(byte[] b, int offset, int value) {
        for (int i = 0; i < 4; i++) {
            b[offset + i] = (byte) (value >>> (8 * i));
        }
    }
}
