package app.charset;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import java.nio.charset.Charset;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The code page 437 codec that zip entry names fall back to where the platform has none. */
@RunWith(RobolectricTestRunner.class)
public class EditorViewTest {

    @Test
    public void decodesAndEncodesCodePage437() {
        Charset cp437 = new EditorView();
        assertTrue(cp437.aliases().contains("cp437"));

        // every byte decodes as the JVM's own IBM437 does, and encodes back to itself
        byte[] all = new byte[256];
        for (int i = 0; i < 256; i++) {
            all[i] = (byte) i;
        }
        String text = new String(all, cp437);
        assertEquals(new String(all, Charset.forName("IBM437")), text);
        assertArrayEquals(all, text.getBytes(cp437));

        // a zip entry name: ASCII, accented letters and box drawing
        byte[] name = {'R', (byte) 0x82, 's', 'u', 'm', (byte) 0x82, ' ', (byte) 0xC9, '.', 't', 'x', 't'};
        assertEquals("R\u00e9sum\u00e9 \u2554.txt", new String(name, cp437));

        // chars outside the code page, a lone surrogate among them, become '?'
        assertArrayEquals(new byte[]{'a', '?', '?', 'b'}, "a\u20ac\ud800b".getBytes(cp437));
        assertFalse(cp437.newEncoder().canEncode('\u20ac'));
    }
}
