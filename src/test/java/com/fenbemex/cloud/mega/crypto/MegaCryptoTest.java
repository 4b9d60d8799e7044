package com.fenbemex.cloud.mega.crypto;

import static org.junit.Assert.assertEquals;

import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Mega's sign-in key and login hash from a password, and a node's name from its encrypted key and
 * attributes, on values worked out apart from the app (with Python's cryptography package).
 */
@RunWith(RobolectricTestRunner.class)
public class MegaCryptoTest {

	@Test
	public void passwordKeyAndLoginHash() throws Exception {
		byte[] key = MegaCrypto.prepareKeyFromString("secret");
		assertEquals("XWOwjd8g3kfpIEhNMgnNbA", MegaCrypto.encodeBase64(key));
		assertEquals("a8vvYxpe6Zo", MegaCrypto.deriveLoginHash("user@example.com", key));
	}

	@Test
	public void nodeNameFromItsAttributes() throws Exception {
		// master key 00..0f; the file's key 20..3f, encrypted with it; attributes MEGA{"n":"a.txt"}
		byte[] master = new byte[16];
		for (int i = 0; i < 16; i++) {
			master[i] = (byte) i;
		}
		JSONObject json = new JSONObject().put("h", "AAAAAAAB").put("t", 0).put("s", 21).put("ts", 1)
				.put("a", "XbAn7tK2jHb6mIy8FcktL_ZP5L1yV_e3C-maS9ToU-8").put("k", "W-h-LltEfJRLIcmvd1bA2APyw73KgmvwgtfPsDXNuME");
		MegaNode node = new MegaNode(null, "me", new SecretKeySpec(master, "AES"), null, json, 0, null);
		assertEquals("a.txt", node.name);
		assertEquals(32, node.key.length());
		assertEquals(0x20, node.key.charAt(0));
	}
}
