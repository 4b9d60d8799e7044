// Stand-in for BlueCove's Bluetooth UUID class (named j.a.g_2 in this code): a 16- or 32-bit
// service id, or a full 128-bit one, written as 32 hex digits.
package j.a;

import java.util.Locale;
import java.util.UUID;

public final class g_2 {
	/** The Bluetooth base UUID, 00000000-0000-1000-8000-00805F9B34FB, without its short part. */
	private static final long BASE_MSB = 0x1000L;
	private static final long BASE_LSB = 0x800000805F9B34FBL;

	private final UUID uuid;

	/** A short service id, e.g. 0x1105 for object push, within the Bluetooth base UUID. */
	public g_2(long shortId) {
		uuid = new UUID((shortId << 32) | BASE_MSB, BASE_LSB);
	}

	private g_2(UUID uuid) {
		this.uuid = uuid;
	}

	/** Reads the 32 hex digits (dashes allowed) that toString writes. */
	public static g_2 parse(String text) {
		String hex = text.replace("-", "");
		if (hex.length() <= 8) {
			return new g_2(Long.parseLong(hex, 16));
		}
		if (hex.length() != 32) {
			throw new IllegalArgumentException("bad UUID: " + text);
		}
		return new g_2(new UUID(Long.parseUnsignedLong(hex.substring(0, 16), 16), Long.parseUnsignedLong(hex.substring(16), 16)));
	}

	public UUID toUuid() {
		return uuid;
	}

	@Override
	public String toString() {
		return uuid.toString().replace("-", "").toUpperCase(Locale.ENGLISH);
	}
}
