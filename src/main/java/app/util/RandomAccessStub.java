package app.util;

import java.io.Closeable;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * The random access file API (java.io.RandomAccessFile's, whose getChannel is final) as a base
 * for files that are backed by something other than a local file descriptor.
 */
public abstract class RandomAccessStub implements DataInput, DataOutput, Closeable {

	/**
	 * The file's channel, or null when the backend has none.
	 */
	public abstract FileChannel getChannel();

	public abstract long getFilePointer() throws IOException;

	public abstract long length() throws IOException;

	public abstract int read(byte[] b) throws IOException;

	public abstract void seek(long position) throws IOException;
}
