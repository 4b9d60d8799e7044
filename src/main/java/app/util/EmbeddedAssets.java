package app.util;

/**
 * Small files the app writes out itself. data is a short silent MP3 (MPEG-1 Layer III, 44.1 kHz,
 * 128 kbit/s, about a quarter of a second), which the media store accepts as audio.
 */
public final class EmbeddedAssets {

	public static final byte[] data;

	static {
		// One 417-byte frame: the 4-byte header, then side information and main data all zero,
		// which decodes to silence.
		final int frameLength = 144 * 128000 / 44100;
		final int frames = 10;
		data = new byte[frameLength * frames];
		for (int i = 0; i < frames; i++) {
			int p = i * frameLength;
			data[p] = (byte) 0xFF;
			data[p + 1] = (byte) 0xFB; // MPEG-1, Layer III, no CRC
			data[p + 2] = (byte) 0x90; // 128 kbit/s, 44.1 kHz, no padding
			data[p + 3] = (byte) 0xC4; // mono, original
		}
	}
}
