package encfs;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * An unlocked EncFS volume: its settings and volume key (the AES key followed by its IV), with
 * EncFS's "ssl/aes" cipher operations: the 64-bit HMAC-SHA1 checksum, the IVs made from a seed,
 * the block (CBC) and stream (two CFB passes) encodings.
 */
public final class EncFsSession {
	static final int IV_LENGTH = 16, HEADER_SIZE = 8;

	public byte[] volumeKey;
	final EncFsSettings settings;
	private SecretKeySpec aesKey;
	private Mac mac;

	public EncFsSession() {
		this(null, null);
	}

	EncFsSession(EncFsSettings settings, byte[] volumeKey) {
		this.settings = settings;
		this.volumeKey = volumeKey;
	}

	/** The same cipher operations with another key (such as the one derived from a password). */
	static EncFsSession withKey(EncFsSettings settings, byte[] keyAndIv) {
		return new EncFsSession(settings, keyAndIv);
	}

	private int keyLength() {
		return volumeKey.length - IV_LENGTH;
	}

	private synchronized Mac mac() throws GeneralSecurityException {
		if (mac == null) {
			mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(volumeKey, 0, keyLength(), "HmacSHA1"));
		}
		return mac;
	}

	private SecretKeySpec aesKey() {
		if (aesKey == null) {
			aesKey = new SecretKeySpec(volumeKey, 0, keyLength(), "AES");
		}
		return aesKey;
	}

	/**
	 * HMAC-SHA1 of the data (and of the chained IV, when given), folded to 64 bits; the chained
	 * IV, when given, becomes the result.
	 */
	synchronized long mac64(byte[] data, int off, int len, long[] chainedIv) throws GeneralSecurityException {
		final Mac m = mac();
		m.update(data, off, len);
		if (chainedIv != null) {
			long v = chainedIv[0];
			final byte[] b = new byte[8];
			for (int i = 0; i < 8; i++) {
				b[i] = (byte) v;
				v >>>= 8;
			}
			m.update(b);
		}
		final byte[] md = m.doFinal();
		final byte[] h = new byte[8];
		for (int i = 0; i < md.length - 1; i++) {
			h[i % 8] ^= md[i];
		}
		long value = 0;
		for (int i = 0; i < 8; i++) {
			value = value << 8 | (h[i] & 0xff);
		}
		if (chainedIv != null) {
			chainedIv[0] = value;
		}
		return value;
	}

	int mac32(byte[] data, int off, int len, long[] chainedIv) throws GeneralSecurityException {
		final long m = mac64(data, off, len, chainedIv);
		return (int) ((m >>> 32) ^ m);
	}

	int mac16(byte[] data, int off, int len, long[] chainedIv) throws GeneralSecurityException {
		final int m = mac32(data, off, len, chainedIv);
		return ((m >>> 16) ^ m) & 0xffff;
	}

	private synchronized byte[] iv(long seed) throws GeneralSecurityException {
		final Mac m = mac();
		m.update(volumeKey, keyLength(), IV_LENGTH);
		final byte[] b = new byte[8];
		for (int i = 0; i < 8; i++) {
			b[i] = (byte) seed;
			seed >>>= 8;
		}
		m.update(b);
		return Arrays.copyOf(m.doFinal(), IV_LENGTH);
	}

	private void cfb(int mode, byte[] buf, int off, int len, long seed) throws GeneralSecurityException {
		final Cipher c = Cipher.getInstance("AES/CFB/NoPadding");
		c.init(mode, aesKey(), new IvParameterSpec(iv(seed)));
		c.doFinal(buf, off, len, buf, off);
	}

	void blockEncode(byte[] buf, int off, int len, long seed) throws GeneralSecurityException {
		final Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
		c.init(Cipher.ENCRYPT_MODE, aesKey(), new IvParameterSpec(iv(seed)));
		c.doFinal(buf, off, len, buf, off);
	}

	void blockDecode(byte[] buf, int off, int len, long seed) throws GeneralSecurityException {
		final Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
		c.init(Cipher.DECRYPT_MODE, aesKey(), new IvParameterSpec(iv(seed)));
		c.doFinal(buf, off, len, buf, off);
	}

	void streamEncode(byte[] buf, int off, int len, long seed) throws GeneralSecurityException {
		shuffle(buf, off, len);
		cfb(Cipher.ENCRYPT_MODE, buf, off, len, seed);
		flip(buf, off, len);
		shuffle(buf, off, len);
		cfb(Cipher.ENCRYPT_MODE, buf, off, len, seed + 1);
	}

	void streamDecode(byte[] buf, int off, int len, long seed) throws GeneralSecurityException {
		cfb(Cipher.DECRYPT_MODE, buf, off, len, seed + 1);
		unshuffle(buf, off, len);
		flip(buf, off, len);
		cfb(Cipher.DECRYPT_MODE, buf, off, len, seed);
		unshuffle(buf, off, len);
	}

	private static void shuffle(byte[] b, int off, int len) {
		for (int i = off; i < off + len - 1; i++) {
			b[i + 1] ^= b[i];
		}
	}

	private static void unshuffle(byte[] b, int off, int len) {
		for (int i = off + len - 1; i > off; i--) {
			b[i] ^= b[i - 1];
		}
	}

	/** Reverses the bytes of each 64-byte piece. */
	private static void flip(byte[] b, int off, int len) {
		for (int start = off; start < off + len; start += 64) {
			for (int i = start, j = Math.min(start + 64, off + len) - 1; i < j; i++, j--) {
				final byte t = b[i];
				b[i] = b[j];
				b[j] = t;
			}
		}
	}

	/** Bytes of file data in one block, after the block's checksum bytes. */
	int dataBlockSize() {
		return settings.blockSize - macHeader();
	}

	int macHeader() {
		return settings.blockMacBytes + settings.blockMacRandBytes;
	}

	/** Size on disk of a file of the given plain size. */
	public long encryptSize(long size) {
		if (size <= 0 || settings == null) {
			return size;
		}
		final long blocks = (size + dataBlockSize() - 1) / dataBlockSize();
		return size + blocks * macHeader() + (settings.perFileIv ? HEADER_SIZE : 0);
	}

	/** Plain size of a file of the given size on disk. */
	public long decryptSize(long size) {
		if (size <= 0 || settings == null) {
			return size;
		}
		if (settings.perFileIv) {
			size = Math.max(0, size - HEADER_SIZE);
		}
		final long blocks = (size + settings.blockSize - 1) / settings.blockSize;
		return size - blocks * macHeader();
	}
}
