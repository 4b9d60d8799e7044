/*
 * A FIFO byte buffer over an array with one spare slot, so head equal to tail means empty. offer
 * appends at tail and grows the array when needed, and poll removes bytes from head.
 */
package mhtml.codec;

/**
 * 环形缓冲区
 *
 * 避免了读写需要频繁移动数据的问题，使得读写操作一直保持在一个固定大小的内存区域内，而不受输入数据规模的影响
 */

final class RingBuffer {
    protected byte[] bytes;
    protected int head;
    protected int tail;

    public RingBuffer() {
        this(32);
    }

    public RingBuffer(int size) {
        if (size <= 0) {
            throw new IllegalArgumentException("The size must be greater than 0");
        }
        // The extra slot means a capacity of 32 uses a 33-byte array.
        this.bytes = new byte[size + 1];
        head = 0;
        tail = 0;
    }

    /**
     * After a wrap, a 33-byte array with head 30 and tail 2 holds 33 - 30 + 2 = 5 bytes.
     */
    public final int size() {
        return tail < head
                ? bytes.length - head + tail
                : tail - head;
    }

    public final boolean offer(final byte b) {

        // 能够容纳 capacity 个元素
        // grow if needed
        if (size() + 1 >= bytes.length) {
            byte[] buffer = new byte[(bytes.length - 1) * 2 + 1];
            int q = 0;
            for (int p = head; p != tail; ) {
                buffer[q++] = bytes[p];
                bytes[p] = 0;
                ++p;
                if (p == bytes.length) {
                    p = 0;
                }
            }
            bytes = buffer;
            head = 0;
            tail = q;
        }

        bytes[tail] = b;
        ++tail;
        if (tail >= bytes.length) {
            tail = 0;
        }
        return true;
    }

    /**
     * Throws when the buffer is empty instead of returning a sentinel byte.
     */
    public final byte poll() {
        if (size() == 0) {
            throw new IllegalStateException("The buffer is already empty");
        }
        byte b = bytes[head];
        ++head;
        if (head >= bytes.length) {
            head = 0;
        }
        return b;
    }


}
