/*
 * A byte queue backed by a growable RingBuffer: write appends a byte, and reset discards queued
 * bytes by swapping in a new buffer.
 */
package mhtml.codec;

final public class ByteQueue {

    RingBuffer buffer;
    private int size = -1;

    public ByteQueue() {
        buffer = new RingBuffer();
    }

    public final void reset() {
        RingBuffer _buffer;
        if (size != -1) {
            _buffer = new RingBuffer(size);
        } else {
            _buffer = new RingBuffer();
        }

        buffer = _buffer;
    }

    public final void write(byte b) {
        buffer.offer(b);
    }


}
