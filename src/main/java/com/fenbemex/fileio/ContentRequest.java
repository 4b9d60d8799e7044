package com.fenbemex.fileio;

import java.io.ByteArrayInputStream;

/**
 * Serves bytes already held in memory as a stream, e.g. generated XML or an encoded image.
 */
public final class ContentRequest extends ByteArrayInputStream {

	public ContentRequest(byte[] data) {
		super(data);
	}
}
