// Stand-in for the support library's ContainerHelpers (obfuscated as android.a.c.e.c): the array
// sizes that growing buffers round up to, so that each array fills a power-of-two block of bytes
// less the 12 of the array's header.
package android.a.c.e;

public final class c_2 {

	private c_2() {
	}

	/** idealCharArraySize(need) */
	public static int a(int need) {
		return idealByteArraySize(need * 2) / 2;
	}

	/** idealIntArraySize(need), also used for float arrays */
	public static int b(int need) {
		return idealByteArraySize(need * 4) / 4;
	}

	private static int idealByteArraySize(int need) {
		for (int i = 4; i < 32; i++) {
			if (need <= (1 << i) - 12) {
				return (1 << i) - 12;
			}
		}
		return need;
	}
}
