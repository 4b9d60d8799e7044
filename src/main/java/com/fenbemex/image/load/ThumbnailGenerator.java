package com.fenbemex.image.load;

import java.util.HashMap;
import java.util.Map;

/**
 * The settings of one decode or encode: decode options by key (see DecodeOptions), and the format
 * and quality a bitmap is written to the disk cache with. With no format set, an opaque bitmap is
 * written as JPEG and one with alpha as PNG.
 */
public final class ThumbnailGenerator {
	private final Map<String, Object> values = new HashMap<String, Object>();
	ThumbnailFormat format;
	int quality = 90;

	public ThumbnailGenerator set(String key, Object value) {
		values.put(key, value);
		return this;
	}

	@SuppressWarnings("unchecked")
	public <T> T get(String key, T defaultValue) {
		final Object value = values.get(key);
		return value != null ? (T) value : defaultValue;
	}

	public ThumbnailGenerator setFormat(ThumbnailFormat format, int quality) {
		this.format = format;
		this.quality = quality;
		return this;
	}
}
