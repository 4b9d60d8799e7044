package crypto;

import errors.AuthException2;
import errors.DecodeException;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES Crypt files, format version 2 (".aes"), as the encrypt and decrypt tasks write and read them:
 * "AES", the version, extensions, an IV and a sealed IV and key (AES-256-CBC under the password
 * stretched by 8192 rounds of SHA-256 over its UTF-16LE bytes) with their HMAC-SHA256, then the
 * content in AES-256-CBC, the size of its last block and the content's HMAC-SHA256. Both directions
 * are streams that work as they are read. No library of Maven Central reads the format.
 */
public final class AesCrypt {

	private static final int BLOCK = 16, MAC = 32, CHUNK = 65536;
	private static final byte[] CREATED_BY = "CREATED_BY\0FenbeMex".getBytes(StandardCharsets.US_ASCII);

	private AesCrypt() {
	}

	/** The AES Crypt file of the plain stream. */
	public static InputStream encrypt(final InputStream plain, String password) throws GeneralSecurityException {
		SecureRandom random = new SecureRandom();
		byte[] iv = new byte[BLOCK], innerIv = new byte[BLOCK], innerKey = new byte[32];
		random.nextBytes(iv);
		random.nextBytes(innerIv);
		random.nextBytes(innerKey);
		byte[] key = stretch(password, iv);
		byte[] sealed = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(concat(innerIv, innerKey));

		ByteArrayOutputStream header = new ByteArrayOutputStream();
		header.write(new byte[] { 'A', 'E', 'S', 2, 0, 0, (byte) CREATED_BY.length }, 0, 7);
		header.write(CREATED_BY, 0, CREATED_BY.length);
		// A container extension of 128 bytes, then the end of the extensions.
		header.write(new byte[] { 0, (byte) 128 }, 0, 2);
		header.write(new byte[128 + 2], 0, 130);
		header.write(iv, 0, BLOCK);
		header.write(sealed, 0, sealed.length);
		byte[] mac = mac(key).doFinal(sealed);
		header.write(mac, 0, MAC);

		final Cipher content = cipher(Cipher.ENCRYPT_MODE, innerKey, innerIv);
		final Mac contentMac = mac(innerKey);
		return new Stream(header.toByteArray()) {
			@Override
			byte[] next() throws IOException {
				byte[] data = plain.readNBytes(CHUNK);
				if (data.length == CHUNK) {
					byte[] out = content.update(data);
					contentMac.update(out);
					return out;
				}
				// The last block is padded with its pad length, and that block's size is kept.
				int rest = data.length % BLOCK, pad = rest == 0 ? 0 : BLOCK - rest;
				byte[] padded = Arrays.copyOf(data, data.length + pad);
				Arrays.fill(padded, data.length, padded.length, (byte) pad);
				byte[] out = padded.length == 0 ? new byte[0] : content.update(padded);
				contentMac.update(out);
				ended = true;
				return concat(out, new byte[] { (byte) rest }, contentMac.doFinal());
			}

			@Override
			public void close() throws IOException {
				plain.close();
			}
		};
	}

	/**
	 * The plain content of the AES Crypt stream. A wrong password throws AuthException2 before any
	 * content is read; a content that fails its check throws at its end.
	 */
	public static InputStream decrypt(final InputStream sealedIn, String password) throws IOException, GeneralSecurityException {
		DataInputStream in = new DataInputStream(sealedIn);
		byte[] head = new byte[5];
		in.readFully(head);
		if (head[0] != 'A' || head[1] != 'E' || head[2] != 'S' || head[3] != 2) {
			throw new DecodeException("Not an AES Crypt file of version 2");
		}
		for (int length; (length = in.readUnsignedShort()) != 0;) {
			in.readFully(new byte[length]);
		}
		byte[] iv = new byte[BLOCK], sealed = new byte[BLOCK + 32], mac = new byte[MAC];
		in.readFully(iv);
		in.readFully(sealed);
		in.readFully(mac);
		byte[] key = stretch(password, iv);
		if (!MessageDigest.isEqual(mac, mac(key).doFinal(sealed))) {
			throw new AuthException2();
		}
		byte[] inner = cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(sealed);
		final byte[] innerKey = Arrays.copyOfRange(inner, BLOCK, inner.length);
		final Cipher content = cipher(Cipher.DECRYPT_MODE, innerKey, Arrays.copyOf(inner, BLOCK));
		final Mac contentMac = mac(innerKey);
		return new Stream(new byte[0]) {
			// Read but not yet decrypted: the last block and the trailer are known only at the end.
			byte[] held = new byte[0];

			@Override
			byte[] next() throws IOException {
				byte[] data = sealedIn.readNBytes(CHUNK);
				held = concat(held, data);
				int trailer = 1 + MAC;
				if (data.length > 0) {
					int ready = Math.max(0, (held.length - trailer - BLOCK) / BLOCK * BLOCK);
					byte[] now = Arrays.copyOf(held, ready);
					held = Arrays.copyOfRange(held, ready, held.length);
					contentMac.update(now);
					return content.update(now);
				}
				ended = true;
				int size = held.length - trailer;
				if (size < 0 || size % BLOCK != 0) {
					throw new DecodeException("Truncated AES Crypt file");
				}
				byte[] last = Arrays.copyOf(held, size);
				contentMac.update(last);
				if (!MessageDigest.isEqual(contentMac.doFinal(), Arrays.copyOfRange(held, size + 1, held.length))) {
					throw new DecodeException("AES Crypt content does not match its HMAC");
				}
				byte[] out = content.update(last);
				int rest = held[size] & 0x0f;
				return out == null ? new byte[0] : Arrays.copyOf(out, out.length - (rest == 0 || out.length == 0 ? 0 : BLOCK - rest));
			}

			@Override
			public void close() throws IOException {
				sealedIn.close();
			}
		};
	}

	private static byte[] stretch(String password, byte[] iv) throws GeneralSecurityException {
		MessageDigest sha = MessageDigest.getInstance("SHA-256");
		byte[] digest = Arrays.copyOf(iv, 32);
		byte[] secret = password.getBytes(StandardCharsets.UTF_16LE);
		for (int i = 0; i < 8192; i++) {
			sha.update(digest);
			digest = sha.digest(secret);
		}
		return digest;
	}

	private static Cipher cipher(int mode, byte[] key, byte[] iv) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		return cipher;
	}

	private static Mac mac(byte[] key) throws GeneralSecurityException {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key, "HmacSHA256"));
		return mac;
	}

	private static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			if (part != null) {
				out.write(part, 0, part.length);
			}
		}
		return out.toByteArray();
	}

	/** Hands out the bytes that next() makes, piece by piece, until it has ended. */
	private abstract static class Stream extends InputStream {
		private byte[] buffer;
		private int pos;
		boolean ended;

		Stream(byte[] first) {
			buffer = first;
		}

		abstract byte[] next() throws IOException;

		@Override
		public int read() throws IOException {
			byte[] one = new byte[1];
			return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			while (pos >= buffer.length) {
				if (ended) {
					return -1;
				}
				byte[] made = next();
				buffer = made == null ? new byte[0] : made;
				pos = 0;
			}
			int n = Math.min(len, buffer.length - pos);
			System.arraycopy(buffer, pos, b, off, n);
			pos += n;
			return n;
		}
	}
}
