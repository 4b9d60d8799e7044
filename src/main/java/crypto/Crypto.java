package crypto;

import android.provider.Settings;
import android.util.Base64;

import app.util.CommonUtils;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the values the app keeps (passwords, keys, skins, saved states) with AES/CBC. A value
 * is "#" followed by the base-64 of a random 16-byte IV and the cipher text, so a stored value can
 * be told from plain text by its "#". The fixed key is the same in every install, so values sent
 * to another device or exported can be read there; the user key is bound to this device.
 */
public final class Crypto {
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final String MARK = "#";
	private static final int IV_SIZE = 16;

	private static byte[] fixedKey, userKey;

	private Crypto() {
	}

	public static synchronized byte[] fixedKey() {
		if (fixedKey == null) {
			fixedKey = digest("com.fenbemex:values");
		}
		return fixedKey;
	}

	/**
	 * Derived from the device's ANDROID_ID; the fixed key where the device has none.
	 */
	public static synchronized byte[] userKey() {
		if (userKey == null) {
			String id = null;
			try {
				id = Settings.Secure.getString(CommonUtils.appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
			} catch (Throwable e) {
			}
			userKey = id == null || id.length() == 0 ? fixedKey() : digest("com.fenbemex:" + id);
		}
		return userKey;
	}

	/**
	 * The fixed key for true, the device's key for false.
	 */
	public static byte[] keyFor(boolean fixed) {
		return fixed ? fixedKey() : userKey();
	}

	/**
	 * The key for values that another install must read too (transfers, accounts).
	 */
	public static byte[] getKey() {
		return fixedKey();
	}

	public static String encrypt(String plain, byte[] key) throws Exception {
		final byte[] iv = new byte[IV_SIZE];
		new SecureRandom().nextBytes(iv);
		final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, toKey(key), new IvParameterSpec(iv));
		final byte[] data = cipher.doFinal(CommonUtils.toBytes(plain, StandardCharsets.UTF_8));
		final byte[] out = new byte[IV_SIZE + data.length];
		System.arraycopy(iv, 0, out, 0, IV_SIZE);
		System.arraycopy(data, 0, out, IV_SIZE, data.length);
		return MARK + Base64.encodeToString(out, Base64.NO_WRAP);
	}

	/**
	 * Throws for a value that is not one encrypt made, or one made with another key.
	 */
	public static String decrypt(String value, byte[] key, Charset charset) throws Exception {
		final String body = value.startsWith(MARK) ? value.substring(MARK.length()) : value;
		final byte[] in = Base64.decode(body.trim(), Base64.NO_WRAP);
		if (in.length <= IV_SIZE) {
			throw new IllegalArgumentException("Not an encrypted value");
		}
		final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, toKey(key), new IvParameterSpec(in, 0, IV_SIZE));
		return new String(cipher.doFinal(in, IV_SIZE, in.length - IV_SIZE), charset);
	}

	/**
	 * Keys of AES's sizes are used as they are; any other key is cut or padded with zeros to 16
	 * bytes.
	 */
	private static SecretKeySpec toKey(byte[] key) {
		final int n = key.length;
		return new SecretKeySpec(n == 16 || n == 24 || n == 32 ? key : CommonUtils.copyOf(key, 16), "AES");
	}

	private static byte[] digest(String text) {
		try {
			return CommonUtils.copyOf(MessageDigest.getInstance("SHA-256").digest(CommonUtils.toBytes(text, StandardCharsets.UTF_8)), 16);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
