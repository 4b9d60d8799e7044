package app.util;

import android.util.Base64;

/**
 * Base-64 with the platform's flags (NO_PADDING 1, NO_WRAP 2, CRLF 4, URL_SAFE 8). Whole values go
 * through android.util.Base64; Decoder decodes a stream chunk by chunk for Base64InputStream.
 */
public final class Base64Codec {

	public static String encode(byte[] data, int flags) {
		return Base64.encodeToString(data, flags);
	}

	public static String encodeToString(byte[] data, int flags) {
		return Base64.encodeToString(data, flags);
	}

	/**
	 * Throws IllegalArgumentException when the text is not valid base-64.
	 */
	public static byte[] decode(String text, int flags) {
		return Base64.decode(text, flags);
	}

	/**
	 * An incremental coder: each process call fills output and sets outputLength.
	 */
	public abstract static class Coder {
		/**
		 * The input chunk size that maxOutputSize() is sized for.
		 */
		static final int CHUNK = 2048;

		public byte[] output;
		public int outputLength;

		/**
		 * Processes length bytes of input; finish marks the end of the data. Returns false on
		 * invalid input.
		 */
		public abstract boolean process(byte[] input, int length, boolean finish);

		/**
		 * The largest output one chunk of CHUNK input bytes can give.
		 */
		public abstract int maxOutputSize();
	}

	public static final class Decoder extends Coder {
		private static final int[] DECODE = table("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/");
		private static final int[] DECODE_WEBSAFE = table("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_");

		/**
		 * 0..3: sextets read in the current group; 4: one '=' read after two sextets; 5: padding
		 * complete, only whitespace may follow; 6: error.
		 */
		private int state;
		private int value;
		private final int[] alphabet;

		public Decoder(int flags, byte[] output) {
			this.output = output;
			this.alphabet = (flags & Base64.URL_SAFE) != 0 ? DECODE_WEBSAFE : DECODE;
		}

		@Override
		public int maxOutputSize() {
			return CHUNK * 3 / 4 + 10;
		}

		@Override
		public boolean process(byte[] input, int length, boolean finish) {
			if (state == 6) {
				return false;
			}
			if (output == null || output.length < length * 3 / 4 + 10) {
				output = new byte[length * 3 / 4 + 10];
			}
			int op = 0;
			for (int p = 0; p < length; p++) {
				int c = input[p] & 0xff;
				int d = alphabet[c];
				if (d >= 0) {
					if (state > 3) {
						state = 6;
						return false;
					}
					value = (value << 6) | d;
					if (++state == 4) {
						output[op++] = (byte) (value >> 16);
						output[op++] = (byte) (value >> 8);
						output[op++] = (byte) value;
						state = 0;
						value = 0;
					}
				} else if (c == '=') {
					if (state == 2) {
						state = 4;
					} else if (state == 3) {
						output[op++] = (byte) (value >> 10);
						output[op++] = (byte) (value >> 2);
						state = 5;
					} else if (state == 4) {
						output[op++] = (byte) (value >> 4);
						state = 5;
					} else {
						state = 6;
						return false;
					}
				} else if (c != ' ' && c != '\t' && c != '\r' && c != '\n') {
					state = 6;
					return false;
				}
			}
			if (finish) {
				switch (state) {
					case 1:
					case 4:
						state = 6;
						return false;
					case 2:
						output[op++] = (byte) (value >> 4);
						break;
					case 3:
						output[op++] = (byte) (value >> 10);
						output[op++] = (byte) (value >> 2);
						break;
					default:
						break;
				}
				state = 5;
			}
			outputLength = op;
			return true;
		}

		private static int[] table(String alphabet) {
			int[] t = new int[256];
			java.util.Arrays.fill(t, -1);
			for (int i = 0; i < alphabet.length(); i++) {
				t[alphabet.charAt(i)] = i;
			}
			return t;
		}
	}
}
