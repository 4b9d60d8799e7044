package com.fenbemex.provider;

import app.util.CommonUtils;

import com.fenbemex.addons.Archive.InStreamListener;
import com.fenbemex.fileinfo.FileInfo;

import java.io.IOException;
import java.io.InputStream;

/**
 * Gives the archive addon random read access to one volume of an archive: a seek closes the open
 * stream, and the next read opens the item again at the new position through its file system.
 * Archives are only read, so writes are refused.
 */
final class ArchiveInStreamListener implements InStreamListener {
	private final ArchiveContainer owner;
	private final FileInfo item;
	private InputStream in;
	private long position;

	ArchiveInStreamListener(ArchiveContainer owner, FileInfo item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void close() {
		CommonUtils.closeQuietly(in);
		in = null;
	}

	@Override
	public final long getFilePointer() {
		return position;
	}

	@Override
	public final InputStream getInputStream(String secret) {
		return item.provider.openStream(item, 0);
	}

	@Override
	public final long length() {
		return item.extraSize;
	}

	@Override
	public final int read(byte[] b, int off, int len) throws IOException {
		if (in == null) {
			in = item.provider.openStream(item, position);
			if (in == null) {
				throw new IOException("Can't open " + item.path + " in " + owner.rootPath);
			}
		}
		final int read = in.read(b, off, len);
		if (read > 0) {
			position += read;
		}
		return read;
	}

	@Override
	public final void seek(long pos) throws IOException {
		if (pos != position) {
			close();
			position = pos;
		}
	}

	@Override
	public final void setLength(long length) {
		throw AbstractFileSystem.notSupported();
	}

	@Override
	public final void write(byte[] b, int off, int len) {
		throw AbstractFileSystem.notSupported();
	}
}
