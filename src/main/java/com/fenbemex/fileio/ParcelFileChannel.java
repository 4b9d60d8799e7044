/*
 * Adapts a pair of ParcelFileDescriptors to the FileChannel API, so callers that need a channel
 * can work on a document descriptor. Reads, size and transferTo use a FileInputStream over the
 * read descriptor. Writes, force, truncate and transferFrom use a FileOutputStream over the write
 * descriptor. Locking and memory mapping throw IOException. Closing the channel closes both
 * streams and both descriptors.
 */
package com.fenbemex.fileio;

import app.util.DebugLog;
import app.util.PathUtils;

import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

/**
 * Reads and writes go through two descriptors that share one position field here. Each call first
 * moves the matching stream's channel to that position; a relative call then copies the channel's
 * position back.
 */
public final class ParcelFileChannel extends FileChannel {
    /**
     * Shared cursor for relative reads and writes. It starts at zero and is copied onto a
     * descriptor's channel only when a relative call runs.
     */
    private long position;
    private ParcelFileDescriptor readFd;
    private ParcelFileDescriptor writeFd;
    private FileInputStream readStream;
    private FileOutputStream writeStream;

    /**
     * Both arguments must be ParcelFileDescriptors, or the casts throw. Each stream wraps its
     * descriptor's FileDescriptor, so it uses that descriptor's file offset.
     */
    ParcelFileChannel(Object pr, Object pw) {
        readFd = (ParcelFileDescriptor) pr;
        writeFd = (ParcelFileDescriptor) pw;
        readStream = new FileInputStream(readFd.getFileDescriptor());
        writeStream = new FileOutputStream(writeFd.getFileDescriptor());
    }

    @Override
    public void force(boolean metadata) throws IOException {
        // Forces through the channel, then also syncs the raw write descriptor.
        writeStream.getChannel().force(metadata);
        writeFd.getFileDescriptor().sync();
    }

    @Override
    protected void implCloseChannel() throws IOException {
        // Closes the write channel and both streams first, then the two descriptors they wrap.
        writeStream.getChannel().close();
        writeStream.close();
        readStream.close();
        readFd.close();
        writeFd.close();
    }

    @Override
    public FileLock lock(long position, long size, boolean shared) throws IOException {
        // Locking is not offered, so both lock forms throw.
        throw new IOException();
    }

    @Override
    public MappedByteBuffer map(MapMode mode, long position, long size) throws IOException {
        throw new IOException();
    }

    @Override
    public long position() {
        return position;
    }

    @Override
    public FileChannel position(long newPosition) {
        position = newPosition;
        return this;
    }

    @Override
    public int read(ByteBuffer buffer) throws IOException {
        try {
            FileChannel fc = readStream.getChannel();
            // The read channel's offset can differ from the field after writes or absolute calls,
            // so it is set from the field first. The field then takes the new offset: at position
            // 100, a read of 20 bytes leaves it at 120.
            fc.position(position);
            int res = fc.read(buffer);
            position = fc.position();
            return res;
        } catch (IOException ex) {
            DebugLog.logErrorTag("MFCh", PathUtils.getErrorMessage(ex));
            throw ex;
        }
    }

    @Override
    public int read(ByteBuffer dst, long position) throws IOException {
        try {
            FileChannel fc = readStream.getChannel();
            // The absolute-position form leaves this channel's position where it was.
            fc.position(position);
            int res = fc.read(dst);
            return res;
        } catch (IOException ex) {
            DebugLog.logErrorTag("MFCh", PathUtils.getErrorMessage(ex));
            throw ex;
        }
    }

    /**
     * Scattering read with the same position handling as the single-buffer read.
     */
    @Override
    public long read(ByteBuffer[] dsts, int offset, int length) throws IOException {
        try {
            FileChannel fc = readStream.getChannel();
            fc.position(position);
            long res = fc.read(dsts, offset, length);
            position = fc.position();
            return res;
        } catch (IOException ex) {
            DebugLog.logErrorTag("MFCh", PathUtils.getErrorMessage(ex));
            throw ex;
        }
    }

    @Override
    public long size() throws IOException {
        // Size is taken from the read descriptor's channel.
        return readStream.getChannel().size();
    }

    @Override
    public long transferFrom(ReadableByteChannel src, long position, long count) throws IOException {
        // Transfers in use the write descriptor's channel, transfers out the read descriptor's;
        // neither touches the shared position field.
        return writeStream.getChannel().transferFrom(src, position, count);
    }

    @Override
    public long transferTo(long position, long count, WritableByteChannel target) throws IOException {
        return readStream.getChannel().transferTo(position, count, target);
    }

    /**
     * Errors are logged and not rethrown, and this channel is returned either way.
     */
    @Override
    public FileChannel truncate(long size) {
        FileChannel chan = writeStream.getChannel();
        try {
            chan.truncate(size);
            chan.size();
        } catch (Exception ex) {
            DebugLog.logErrorTag("MFCh", PathUtils.getErrorMessage(ex));
        }
        return this;
    }

    @Override
    public FileLock tryLock(long position, long size, boolean shared) throws IOException {
        throw new IOException();
    }

    @Override
    public int write(ByteBuffer buffer) throws IOException {
        try {
            FileChannel fc = writeStream.getChannel();
            // Mirrors read(ByteBuffer) on the write channel: move to the shared position, write,
            // then store the advanced offset. A following relative read therefore continues from
            // where the write ended.
            fc.position(position);
            int res = fc.write(buffer);
            position = fc.position();
            return res;
        } catch (IOException ex) {
            DebugLog.logErrorTag("MFCh", PathUtils.getErrorMessage(ex));
            throw ex;
        }
    }

    @Override
    public int write(ByteBuffer src, long position) throws IOException {
        try {
            FileChannel fc = writeStream.getChannel();
            fc.position(position);
            int res = fc.write(src);
            return res;
        } catch (IOException ex) {
            DebugLog.logErrorTag("MFCh", PathUtils.getErrorMessage(ex));
            throw ex;
        }
    }

    @Override
    public long write(ByteBuffer[] srcs, int offset, int length) throws IOException {
        try {
            FileChannel fc = writeStream.getChannel();
            fc.position(position);
            long res = fc.write(srcs, offset, length);
            position = fc.position();
            return res;
        } catch (IOException ex) {
            DebugLog.logErrorTag("MFCh", PathUtils.getErrorMessage(ex));
            throw ex;
        }
    }
}
