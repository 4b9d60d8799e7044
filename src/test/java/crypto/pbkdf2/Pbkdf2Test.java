package crypto.pbkdf2;

import static org.junit.Assert.assertEquals;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** PBKDF2-HMAC-SHA1 against the RFC 6070 vectors, as EncFsExplorer derives its volume key. */
@RunWith(RobolectricTestRunner.class)
public class Pbkdf2Test {

    private static String derive(String password, String salt, int iterations, int keyLen) throws Exception {
        Pbkdf2 pbkdf2 = new Pbkdf2(new Pbkdf2Params("HmacSHA1", "ISO-8859-1", salt.getBytes("ISO-8859-1"), iterations));
        StringBuilder hex = new StringBuilder();
        for (byte b : pbkdf2.deriveKey(password.toCharArray(), keyLen)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    @Test
    public void derivesPublishedVectors() throws Exception {
        assertEquals("0c60c80f961f0e71f3a9b524af6012062fe037a6", derive("password", "salt", 1, 20));
        assertEquals("4b007901b765489abead49d926f721d065a429c1", derive("password", "salt", 4096, 20));
        // 25 bytes: a second, partial block is trimmed
        assertEquals("3d2eec4fe41c849b80c8d83662c0e44a8b291a964cf2f07038",
                derive("passwordPASSWORDpassword", "saltSALTsaltSALTsaltSALTsaltSALTsalt", 4096, 25));
        // an embedded NUL in password and salt
        assertEquals("56fa6aa75548099dcc37d7f03425e0c3", derive("pass\0word", "sa\0lt", 4096, 16));
    }

    @Test
    public void zeroLengthMeansOneMacBlock() throws Exception {
        assertEquals(40, derive("password", "salt", 1, 0).length());
    }
}
