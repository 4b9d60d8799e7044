/*
 * Exposes java.util.zip.CRC32 through the MessageDigest API, so a CRC-32 checksum can be computed
 * wherever a digest object is expected.
 */
package app.util;

import java.security.MessageDigest;
import java.util.zip.CRC32;

public final class Crc32Digest extends MessageDigest {
	private final CRC32 crc = new CRC32();

	public Crc32Digest() {
		super("CRC-32");
		engineReset();
	}

	@Override
	protected byte[] engineDigest() {
		// Always 4 bytes, big-endian; the CRC is reset after the value is taken.
		long value = crc.getValue();
		crc.reset();
		// For example, a CRC of 0xCBF43926 gives the bytes CB F4 39 26.
		return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value };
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
