package storage.file;

import java.io.Closeable;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import storage.codec.ByteOrderCodec;

/**
 * The SeekableDataStream class implements a stream which has capability to seek.
 */
public final class SeekableDataStream extends Object
implements DataInput, DataOutput, Closeable {

    /**
     * Contents of the buffer.
     * It is shared between read and write methods.
     */    
    public byte[] buffer = new byte[8];

    /**
     * The current position to work with.
     */
    public long position;
    
// -- Implementation --

    public FileSession session;
    public int mode;
    private int openFlags = 0;
    public int accessFlags = 0;

    /**
     * The default maximum read chunk.
     */
    private int maxReadChunk;
    /**
     * The default maximum write chunk.
     */
    private int maxWriteChunk;
    /**
     * The ByteCounter instance to work with write method.
     */
    private ByteCounter writeCounter = null;

    /**
     * Only "r" and "rw" are accepted; any other mode string throws before the session is opened.
     * The write counter is created only for "rw", so the write methods depend on that mode.
     */
    public SeekableDataStream(FileSession session, String mode) {
        super();
        this.session = session;
        if (mode.equals("r")) {
            this.mode = 17;
        } else if (mode.equals("rw")) {
            this.mode = 23;
            this.writeCounter = new ByteCounter();
            this.accessFlags = 2114;
            this.openFlags = 3;
        } else throw new IllegalArgumentException("Invalid mode");
        // The first open passes openFlags; later reopens in readBlock and write pass 0 instead.
        this.session.open(this.mode, this.openFlags, this.accessFlags);
        // Calculate maxReadChunk and maxWriteChunk
        boolean readFallback = (this.session.host.state.settings.options.chunkLimitForced
                || this.session.host.state.settings.options.legacyChunkLimit && Config.legacyMode);
        // Seventy bytes of each chunk are held back, presumably for per-request framing. With
        // readChunkLimit 65536 the fast path gives min(65466, 65465) = 65465, so 65465 is the
        // upper bound whenever the capability bit is set and no fallback applies.
        this.maxReadChunk = ((this.session.host.state.settings.options.capabilities & 0x4000) == 0x4000 && !readFallback)
                ? Math.min((ChunkLimits.readChunkLimit - 70), 65465)
                : this.session.host.state.settings.maxReadSize - 70;
        // The write limit mirrors the read limit. On the fallback path it is also capped by the
        // negotiated maximum message size, less the same 70 bytes.
        this.maxWriteChunk = ((this.session.host.state.settings.options.capabilities & 0x8000) == 0x8000 && !readFallback)
                ? Math.min((ChunkLimits.writeChunkLimit - 70), 65465)
                : Math.min((this.session.host.state.settings.maxWriteSize - 70), (this.session.host.state.settings.options.maxMessageSize - 70));
        this.position = 0;
    }
    
    /**
     * Read a byte.
     * @return	the byte or -1 if EOF.
     */
    public final int read() {
        // readBlock returns -1 only when no byte was transferred at all.
        if (this.readBlock(this.buffer, 0, 1) == -1) {
            return -1;
        }
        // Masking to 0..255 keeps a stored 0xFF byte distinct from the -1 end-of-file result.
        return (int) this.buffer[0] & 0xFF;
    }
    
    /**
     * Read up to len bytes.
     * @param b   byte buffer
     * @param off start offset in the buffer
     * @param len byte count to read
     * @return	the number of bytes actually read or -1 if EOF.
     */
    public final int readBlock(byte b[], int off, int len) {
        // A zero or negative length is reported as 0 bytes read, not as end of file, and touches
        // neither the session nor the position.
        if (len <= 0) {
            return 0;
        }
        long savePos = this.position;
        int ln = 0;
        // Reopen file if needed
        if (!this.session.isOpen()) {
            // The session may have been released by close(), so it is reopened lazily at the
            // current position.
            this.session.open(this.mode, 0, this.accessFlags);
        }
        ReadBuffer rbf = new ReadBuffer(b, off);
        // Large requests are split into chunks of at most maxReadChunk bytes. Each chunk advances
        // the position and the destination offset by the amount actually transferred.
        do {
            ln = len > this.maxReadChunk ? this.maxReadChunk : len;
            this.session.submitRead(new ReadRequest(this.session.handle, this.position, ln), rbf);
            if (rbf.transferred > 0) {
                this.position += rbf.transferred;
                len -= rbf.transferred;
                rbf.offset += rbf.transferred;
            } else {
                // A zero-byte transfer is treated as end of data.
                break;
            }
        } while (len > 0 && rbf.transferred == ln);
        
        // The byte count comes from the moved position. For example, 100 requested with 40
        // available returns 40; 0 available returns -1.
        return (int) ((this.position - savePos) > 0 ? (this.position - savePos) : -1);
    }
    
    /**
     * Close the stream.
     */
    @Override
    public final void close() {
        // The stream does not own the only handle state: read and write reopen a released session
        // on demand.
        this.session.release();
    }
    
    /**
     * Reads a boolean from the stream.
     *
     * @return	false if 0, true otherwise.
     * @throws	StreamException	if the end of the stream is reached.
     */
    @Override
    public final boolean readBoolean() throws StreamException {
        if (this.readBlock(this.buffer, 0, 1) < 0) {
            throw new StreamException("EOF");
        }
        return this.buffer[0] != 0;
    }

    /**
     * Reads a signed 8-bit value from the stream.
     *
     * @return	the next byte from the stream.
     * @throws	StreamException    If the end of the stream is reached.
     */
    @Override
    public final byte readByte() throws StreamException {
        if (this.readBlock(this.buffer, 0, 1) < 0) {
            throw new StreamException("EOF");
        }
        return (byte) this.buffer[0];
    }

    /**
     * Reads a signed 16-bit value and returns the char with that value.
     *
     * @return	the next two bytes from the stream interpreted as a unicode char.
     * @throws	StreamException	If the end of the stream is reached.
     */
    @Override
    public final char readChar() throws StreamException {
        if (this.readBlock(this.buffer, 0, 2) < 0) {
            throw new StreamException("EOF");
        }
        return (char) ByteOrderCodec.getShort(this.buffer, 0);
    }

    /**
     * Reads a 64-bit value in IEEE 754 floating-point "double format" bit
     * layout and returns the double which has the bit-pattern.
     *
     * @return	a 64-bit double read from the stream.
     * @throws	StreamException	If enough bytes can't be read.
     */
    @Override
    public final double readDouble() throws StreamException {
        if (this.readBlock(this.buffer, 0, 8) < 0) {
            throw new StreamException("EOF");
        }
        return Double.longBitsToDouble(ByteOrderCodec.getLong(this.buffer));
    }

    /**
     * Reads a signed 32-bit value in IEEE 754 floating-point "single
     * format" bit layout and return the float which has specified bit-pattern.
     *
     * @return	a 32-bit float read from the stream.
     * @throws	StreamException	If enough bytes can't be read.
     */
    @Override
    public final float readFloat() throws StreamException {
        if (this.readBlock(this.buffer, 0, 4) < 0) {
            throw new StreamException("EOF");
        }
        return Float.intBitsToFloat(ByteOrderCodec.getInt(this.buffer, 0));
    }

    /**
     * Reads the number of bytes as the length of buffer from the stream.
     *
     * @param b The input buffer.
     * @throws	StreamException	If the end of the stream is reached.
     */
    @Override
    public final void readFully(byte b[]) throws StreamException {
        this.readFully(b, 0, b.length);
    }

    /**
     * Reads exactly 'len' bytes into an array.
     *
     * @param b		a byte buffer.
     * @param off	the start offset in the data.
     * @param len	the number of bytes to read.
     * @throws	StreamException	if the end of the stream is reached.
     */
    @Override
    public final void readFully(byte b[], int off, int len) throws StreamException {
        // readBlock may return fewer bytes than asked, so this loops until len bytes are gathered.
        // With len 0 a single call returns 0 and the loop ends.
        int iterCount = 0;
        do {
            int count = this.readBlock(b, off + iterCount, len - iterCount);
            if (count < 0) {
                throw new StreamException("EOF");
            }
            iterCount += count;
        } while (iterCount < len);
    }

    /**
     * Reads a signed 32-bit value and return the int with that value.
     *
     * @return	the next four bytes from the stream interpreted as an int.
     * @throws	StreamException	If the end of the stream is reached.
     */
    @Override
    public final int readInt() throws StreamException {
        if (this.readBlock(this.buffer, 0, 4) < 0) {
            throw new StreamException("EOF");
        }
        return (int) ByteOrderCodec.getInt(this.buffer, 0);
    }

    /**
     * Reads a line from the stream until a newline (CR, LF, or CRLF) is read.
     *
     * @return	a line.
     */
    @Override
    public final String readLine() {
        StringBuffer buf = new StringBuffer();
        int chr = 0;
        boolean eol = false;
        while (!eol) {
            chr = this.read();
            switch (chr) {
                case -1:
                case '\n':
                    eol = true;
                    break;
                case '\r':
                    eol = true;
                    // After a CR, one more byte is read to absorb the LF of a CRLF pair. If that
                    // byte is something else, the position is restored so the byte is read again
                    // as the start of the next line.
                    long cur = this.position;
                    if (this.read() != '\n') {
                        this.position = cur;
                    }
                    break;
                default:
                    // Each byte becomes one char directly, so bytes above 0x7F map to the same
                    // code points rather than being decoded.
                    buf.append((char) chr);
                    break;
            }
        }
        // Null is returned only when end of file is hit before any character. An empty line that
        // ends in a newline returns "".
        if (chr == -1 && buf.length() == 0) {
            return null;
        }
        return buf.toString();
    }

    /**
     * Reads a signed 64-bit value and return the long with that value.
     *
     * @return	the next eight bytes from the stream interpreted as a long.
     * @throws	StreamException	if the end of the stream is reached.
     */
    @Override
    public final long readLong() throws StreamException {
        if (this.readBlock(this.buffer, 0, 8) < 0) {
            throw new StreamException("EOF");
        }
        return (long) ByteOrderCodec.getLong(this.buffer);
    }

    /**
     * Reads a signed 16-bit value and return the short with that value.
     *
     * @return	the next two bytes from the stream interpreted as a short.
     * @throws	StreamException	If the end of the stream is reached.
     */
    @Override
    public final short readShort() throws StreamException {
        if (this.readBlock(this.buffer, 0, 2) < 0) {
            throw new StreamException("EOF");
        }
        return (short) ByteOrderCodec.getShort(this.buffer, 0);
    }

    /**
     * Reads a Modified UTF-8 string from the stream.
     *
     * @return	a modified UTF-8 string read from the stream.
     * @throws	StreamException If the end of the stream is reached.
     */
    @Override
    public final String readUTF() throws StreamException {
        // Read 2 bytes as the utf length
        int utflen = this.readUnsignedShort();

        // Every encoded char takes at least one byte, so utflen also bounds the char count.
        byte[] byteseq = new byte[utflen];

        // Fill data buffer
        this.readBlock(byteseq, 0, utflen);

        try {
            // Sized to utflen for the same reason: the decoded chars can never outnumber the
            // bytes.
            char[] chararr = new char[utflen];

            int c, char2, char3;
            int count = 0;
            int chararrCount = 0;

            while (count < utflen) {
                c = (int) byteseq[count++] & 0xff;
                // A zero byte ends decoding early, and anything after it within utflen is ignored.
                if (c == 0) {
                    break; // C-style null termination
                }

                // The top four bits of the lead byte select the sequence length: 0-7 one byte,
                // 12-13 two, 14 three. The lead nibbles 8-11 and 15 are rejected.
                switch (c >> 4) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:	// 0xxxxxxx
                        chararr[chararrCount++] = (char) c;
                        break;
                    case 12:
                    case 13: // 110x xxxx, 10xx xxxx
                        // A truncated two-byte sequence at the end of the data stops decoding
                        // instead of failing.
                        if ((utflen - count) < 1) {
                            // Not enough bytes left...just discard them and stop decoding
                            count = utflen;
                            break;
                        }

                        chararr[chararrCount] = (char) ((c & 0x1f) << 6);

                        c = (int) byteseq[count++];
                        if ((c & 0xC0) != 0x80) {
                            throw new IOException("Invalid UTF-8 sequence");
                        }

                        chararr[chararrCount] |= (c & 0x3f);
                        
                        // Values below 128 are overlong two-byte encodings and are rejected.
                        if( (c & 0xC0) != 0x80 || chararr[chararrCount] < 128 ){
                            throw new IOException("Invalid UTF-8 sequence");
                        }

                        // Character complete
                        chararrCount++;
                        break;
                        
                    case 14: // 1110 xxxx, 10xx xxxx, 10xx xxxx
                            
                        // A three-byte sequence needs two more bytes. If fewer remain, decoding
                        // stops with the chars so far.
                        if( (utflen - count) < 2 ){
                            count = utflen;
                            break;
                        }
                        
                        // first byte
                        chararr[chararrCount] = ((char) ((c & 0x0f) << 12));

                        // second byte
                        c = (int) byteseq[count++];
                        if ((c & 0xC0) != 0x80) {
                            throw new IOException("Invalid UTF-8 sequence");
                        }

                        chararr[chararrCount] |= ((char) ((c & 0x3f) << 6));

                        // third byte
                        c = (int) byteseq[count++] & 0xff;
                        chararr[chararrCount] |= (char) (c & 0x3f);
                        
                        
                        // Values below 2048 are overlong three-byte encodings and are rejected.
                        if( (c & 0xC0) != 0x80 || chararr[chararrCount] < 2048 ){
                            throw new IOException("Invalid UTF-8 sequence");
                        }

                        chararrCount++;
                        break;
                    default:
                        throw new IOException("Unsupported UTF-8 sequence");
                }

            }
            
            return new String(chararr, 0, chararrCount);
        } catch (IOException e) {
            // Decoding errors are rethrown as StreamException with the IOException as the cause.
            throw new StreamException("", e);
        }
    }

    /**
     * Reads a byte of data from the input stream.
     *
     * @return	the next byte of data as an unsigned value.
     * @throws	StreamException	If the end of the stream is reached.
     */
    @Override
    public final int readUnsignedByte() throws StreamException {
        if (this.readBlock(this.buffer, 0, 1) < 0) {
            throw new StreamException("EOF");
        }
        return (int) this.buffer[0] & 0xFF;
    }

    /**
     * Reads an unsigned 16-bit value and return the int with that value.
     *
     * @return	the next two bytes from the stream interpreted as an unsigned short.
     * @throws	StreamException	If the end of the stream is reached.
     */
    @Override
    public final int readUnsignedShort() throws StreamException {
        if (this.readBlock(this.buffer, 0, 2) < 0) {
            throw new StreamException("EOF");
        }
        // Masking with 0xFFFF turns the sign-extended short into 0..65535. That is why a UTF
        // length such as 0xFFFF reads as 65535, not -1.
        return (int) ByteOrderCodec.getShort(this.buffer, 0) & 0xFFFF;
    }

    /**
     * Skips the bytes in the stream.
     *
     * @param n	how far ahead to skip.
     * @return	how far ahead we skipped.
     */
    @Override
    public final int skipBytes(int n) {
        // Skipping only moves the position and performs no I/O, so it can move past the end of the
        // data. It returns n unchanged, and 0 for n <= 0.
        if (n > 0) {
            this.position += n;
            return n;
        } else {
            return 0;
        }
    }
    
    /**
     * Writes the 8 low-order bits of b.
     *
     * @param b	the byte.
     */
    @Override
    public final void write(int b) {
        this.buffer[0] = (byte) b;
        this.write(this.buffer, 0, 1);
    }

    /**
     * Writes an array of bytes.
     *
     * @param b	the buffer.
     */
    @Override
    public final void write(byte[] b) {
        this.write(b, 0, b.length);
    }

    /**
     * Writes up to len bytes of data from array.
     *
     * @param b   a byte buffer.
     * @param off the start offset in the data.
     * @param len the number of bytes to write.
     */
    @Override
    public final void write(byte b[], int off, int len) {
        if (len <= 0) {
            return;
        }
        int ln = 0;
        // Reopen file if needed
        if (!this.session.isOpen()) {
            this.session.open(this.mode, 0, this.accessFlags);
        }
        do {
            // Writes are split into chunks of at most maxWriteChunk bytes. The third request
            // argument is the byte count still left after this chunk.
            ln = len > this.maxWriteChunk ? this.maxWriteChunk : len;
            this.session.submitWrite(new WriteRequest(this.session.handle, this.position, len - ln, b, off, ln), this.writeCounter);
            // The position, remaining length and offset advance by the bytes the counter reports
            // written, so a partial write is retried from where it stopped.
            this.position += this.writeCounter.count;
            len -= this.writeCounter.count;
            off += this.writeCounter.count;
        } while (len > 0);
    }

    /**
     * Writes 'v' as a boolean.
     *
     * @param v	the boolean to write to the stream.
     */
    @Override
    public final void writeBoolean(boolean v) {
        this.buffer[0] = (byte) (v ? 0x1 : 0x0);
        this.write(this.buffer, 0, 1);
    }

    /**
     * Writes 'v' as a byte.
     *
     * @param v	the byte to write to the stream.
     */
    @Override
    public final void writeByte(int v) {
        this.buffer[0] = (byte) v;
        this.write(this.buffer, 0, 1);
    }

    /**
     * Writes the unicode char 'v' as a 2-byte value.
     *
     * @param v	the char to write to the stream.
     */
    @Override
    public final void writeChar(int v) {
        ByteOrderCodec.putShort((short) v, this.buffer);
        this.write(this.buffer, 0, 2);
    }

    /**
     * Writes v as a series of characters.
     *
     * @param v	the string to write to the stream.
     */
    @Override
    public final void writeChars(String v) {
        int len = v.length();
        byte b[] = new byte[len * 2];
        char c[] = new char[len];
        int count = 0;
        v.getChars(0, len, c, 0);
        for (int i = 0; i < len; i++) {
            // Each char is written high byte first, two bytes per char, matching the DataOutput
            // layout.
            b[count++] = (byte) (c[i] >>> 8);
            b[count++] = (byte) (c[i] >>> 0);
        }
        this.write(b, 0, b.length);
    }

    /**
     * Writes 'v' as 64 bits in IEEE 754 floating-point "double format" bit layout.
     *
     * @param v	the double to write to the stream.
     */
    @Override
    public final void writeDouble(double v) {
        ByteOrderCodec.putLong(Double.doubleToLongBits(v), this.buffer);
        this.write(this.buffer, 0, 8);
    }

    /**
     * Writes 'v' as 32 bits in IEEE 754 floating-point "single format" bit layout.
     *
     * @param v	the float to write to the stream.
     */
    @Override
    public final void writeFloat(float v) {
        ByteOrderCodec.putInt(Float.floatToIntBits(v), this.buffer, 0);
        this.write(this.buffer, 0, 4);
    }

    /**
     * Writes an int as four bytes.
     *
     * @param v	the int to write to the stream.
     */
    @Override
    public final void writeInt(int v) {
        ByteOrderCodec.putInt(v, this.buffer, 0);
        this.write(this.buffer, 0, 4);
    }

    /**
     * Writes a long as eight bytes.
     *
     * @param v	the long to write to the stream.
     */
    @Override
    public final void writeLong(long v) {
        ByteOrderCodec.putLong(v, this.buffer);
        this.write(this.buffer, 0, 8);
    }

    /**
     * Writes bytes from given string.
     *
     * @param s	the string to write to the stream.
     */
    @Override
    public final void writeBytes(String s) {
        // getBytes() uses the platform default charset, so the bytes written depend on the running
        // JVM.
        byte[] b = s.getBytes();
        this.write(b, 0, b.length);
    }

    /**
     * Writes a short as two bytes.
     *
     * @param v	the short to write to the stream.
     */
    @Override
    public final void writeShort(int v) {
        ByteOrderCodec.putShort((short) v, this.buffer);
        this.write(this.buffer, 0, 2);
    }
    
    /**
     * Writes a string as UTF-8 sequence.
     * 
     * @param str       string to write
     * @throws StreamException if encoding fails
     */
    @Override
    public final void writeUTF(String str) throws StreamException {
        
        int strlen = str.length();
        int i;
        
        long utflen = 0;
        char c;
        
        // This counts the encoded length first. Chars up to 0x7F take 1 byte, up to 0x7FF take 2,
        // and the rest take 3; for example "aé€" gives 1 + 2 + 3 = 6.
        for (i = 0; i < strlen; i++) {
            c = str.charAt(i);
            utflen += (c > 0x007F) ? (c > 0x07FF) ? 3 : 2 : 1;
        }
        
        byte[] b = new byte[(int) utflen];
        
        // The length goes out as a 2-byte prefix before the body, which readUTF reads back with
        // readUnsignedShort. Only the low 16 bits of utflen survive the cast.
        this.writeShort((int)utflen);
                
        try {
            int count = 0;
            strlen = str.length();
            
            for (i = 0; count < utflen && i < strlen; i++) {

                c = str.charAt(i);

                if (c > 0 && c <= 0x007F) {
                    b[count++] = (byte) c;
                } else if (c <= 0x07FF) {
                    // The branches stop early if the remaining room in b cannot hold the whole
                    // sequence, so b is never overrun.
                    if ((utflen - count) < 2) {
                        break;
                    }
                    // first byte
                    b[count++] = (byte) (0xc0 | 0x1f & ((c >> 6) | 0x80));
                    // second byte
                    b[count++] = (byte) (0x80 | 0x3f & ((c >> 0)));
                } else {
                    if ((utflen - count) < 3) {
                        break;
                    }
                    // first byte
                    b[count++] = (byte) (0xe0 | 0x0f & ((c >> 12)));
                    // second byte
                    b[count++] = (byte) (0x80 | 0x3f & ((c >> 6)));
                    // third byte
                    b[count++] = (byte) (0x80 | 0x3f & ((c >> 0)));
                }
            }
        } catch (Exception e) {
            throw new StreamException("", e);
        }
        
        // The full utflen bytes are always written, whatever count reached in the loop.
        this.write(b, 0, (int)utflen);
    }
}
