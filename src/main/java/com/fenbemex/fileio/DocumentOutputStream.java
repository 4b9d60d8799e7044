package com.fenbemex.fileio;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes to a storage-framework document. path is where the document really is, which may differ
 * from the requested one when the provider renamed it.
 */
public final class DocumentOutputStream extends FilterOutputStream {
	public final String path;

	public DocumentOutputStream(OutputStream out, String path) {
		super(out);
		this.path = path;
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		// FilterOutputStream would write byte by byte.
		out.write(b, off, len);
	}
}
