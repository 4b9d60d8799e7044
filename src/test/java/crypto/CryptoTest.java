package crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;


import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The values the app keeps encrypted (accounts, skins, states) come back only with their key. */
@RunWith(RobolectricTestRunner.class)
public class CryptoTest {

    @Test
    public void storedValuesRoundTripOnlyWithTheirKey() throws Exception {
        final String skin = "1700000000000,100,false,true,,é";
        final String stored = Crypto.encrypt(skin, Crypto.keyFor(true));
        // AppSettings.parseSkinList takes a stored skin list by its leading "#"
        assertTrue(stored.startsWith("#"));
        assertEquals(skin, Crypto.decrypt(stored, Crypto.keyFor(true), StandardCharsets.UTF_8));
        // a random IV each time: the same value never gives the same text twice
        assertNotEquals(stored, Crypto.encrypt(skin, Crypto.keyFor(true)));
        // another key, or a value that was never encrypted, fails
        final byte[] other = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
        try {
            assertNotEquals(skin, Crypto.decrypt(stored, other, StandardCharsets.UTF_8));
        } catch (Exception expected) {
        }
        try {
            Crypto.decrypt("#bm90IGVuY3J5cHRlZA==", Crypto.keyFor(true), StandardCharsets.UTF_8);
            fail();
        } catch (Exception expected) {
        }
        // what TcpSender encrypts with getKey(), TcpServer decrypts with keyFor(true)
        assertEquals(new String(Crypto.getKey(), StandardCharsets.ISO_8859_1), new String(Crypto.keyFor(true), StandardCharsets.ISO_8859_1));
    }
}
