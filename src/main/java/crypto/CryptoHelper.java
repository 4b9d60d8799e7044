package crypto;

import android.util.Base64;

import app.util.CommonUtils;

import java.nio.charset.Charset;

/**
 * Keeps a secret that is handed on in a task's properties out of plain sight: the base-64 of its
 * bytes in the given charset.
 */
public final class CryptoHelper {

	private CryptoHelper() {
	}

	public static String encode(String text, Charset charset) {
		return Base64.encodeToString(CommonUtils.toBytes(text, charset), Base64.NO_WRAP);
	}

	public static String decode(String encoded, Charset charset) {
		return new String(Base64.decode(encoded, Base64.NO_WRAP), charset);
	}
}
