package app.util;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.zip.CRC32;

/**
 * Exposes CRC32 as a MessageDigest.
 */
public final class Crc32Digest extends MessageDigest {
	private final CRC32 crc = new CRC32();

	public Crc32Digest() {
		super("CRC-32");
		engineReset();
	}

	@Override
	protected byte[] engineDigest() {
		// BigInteger gives the minimal signed bytes, so the result can be 1 to 5 bytes, not always
		// 4; e.g. 0xFFFFFFFF gives 5 bytes with a leading 0.
		return BigInteger.valueOf(crc.getValue()).toByteArray();
	}

	@Override
	protected int engineGetDigestLength() {
		return 4;
	}

	@Override
	protected void engineReset() {
		crc.reset();
	}

	@Override
	protected void engineUpdate(byte input) {
		crc.update(input);
	}

	@Override
	protected void engineUpdate(byte[] input, int offset, int len) {
		crc.update(input, offset, len);
	}
}
