/*
 * Encrypts written bytes through the cipher given to the constructor while computing a CBC-MAC
 * over each chunk of plaintext, and can also copy the plaintext to a mirror file. write keeps data
 * aligned to 16-byte blocks, and writeChunks splits it at the boundaries from
 * MegaCrypto.getChunkBoundary. encryptBlock then updates the current chunk's MAC before passing
 * the bytes on. The per-chunk MACs collect in macBlocks, and close must run before they are read
 * because it flushes the buffered tail.
 */
package com.fenbemex.cloud.mega.crypto;

import app.util.CommonUtils;

import javax.crypto.CipherOutputStream;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

final class EncryptingOutputStream extends CipherOutputStream {
    private final byte[] buffer = new byte[16];
    private final byte[] key;
    /**
     * Each entry is the very array that cbcMacUpdate writes into, so it holds its chunk's final
     * MAC once that chunk is done.
     */
    final Collection<byte[]> macBlocks = new ArrayList<>();
    /**
     * A separate zero-IV CBC cipher used for the MAC only, apart from the cipher handed to super
     * that encrypts the data.
     */
    private Cipher cipher;
    /**
     * Bytes held in buffer, 0 to 15 between calls.
     */
    private int pendingLength;
    private byte[] chainBlock;
    /**
     * Both start at 0, so the first writeChunks call opens the first chunk before encrypting
     * anything.
     */
    private long offset, chunkBoundary;
    private FileOutputStream mirror;

    EncryptingOutputStream(byte[] key, OutputStream output, Cipher cipher, SecretKeySpec secretKeySpec, FileOutputStream mirror) {
        super(output, cipher);
        this.mirror = mirror;
        this.key = key;
        this.cipher = MegaCrypto.createCbcCipher(secretKeySpec, Cipher.ENCRYPT_MODE);
    }

    private void startNextChunk() {
        chainBlock = MegaCrypto.buildChunkMacKey(key);
        macBlocks.add(chainBlock);
    }

    private void writeChunks(byte[] data, int offset, int length) throws IOException {
        if (length > 0) {
            int remaining = length;
            // Example: offset 131000, boundary 131072 and 100 bytes send 72 bytes to the current
            // chunk and start a new chunk. The boundary then moves to 393216 before the last 28
            // bytes are written.
            while ((this.offset + remaining) > this.chunkBoundary) {
                int chunkBytes = (int) (this.chunkBoundary - this.offset);
                if (chunkBytes > 0) {
                    encryptBlock(data, offset, chunkBytes);
                    offset += chunkBytes;
                    remaining -= chunkBytes;
                }
                startNextChunk();
                this.chunkBoundary = MegaCrypto.getChunkBoundary(this.offset);
            }
            if (remaining > 0) {
                encryptBlock(data, offset, remaining);
            }
        }
    }

    private void encryptBlock(byte[] data, int offset, int length) throws IOException {
        if ((length & 15) != 0) {
            Arrays.fill(data, length, 16, (byte) 0);
        }
        this.chainBlock = MegaCrypto.cbcMacUpdate(data, offset, length, this.chainBlock, this.cipher);
        super.write(data, offset, length);
        this.offset += length;
    }

    @Override
    public final void write(byte[] data, int offset, int length) throws IOException {
        if (this.mirror != null) {
            this.mirror.write(data, offset, length);
        }
        while (this.pendingLength < 16 && this.pendingLength > 0 && length > 0) {
            this.buffer[this.pendingLength] = data[offset];
            this.pendingLength++;
            offset++;
            length--;
        }
        if (this.pendingLength == 16) {
            writeChunks(this.buffer, 0, this.pendingLength);
            this.pendingLength = 0;
        }
        // Keep the unaligned tail buffered until more data or close arrives
        if ((length & 15) != 0) {
            // With nothing pending, a 40-byte write encrypts 32 bytes now and keeps 8. A following
            // 10-byte write tops those 8 up to 16 and flushes them, then keeps the last 2.
            int aligned = length & -16;
            this.pendingLength = length - aligned;
            System.arraycopy(data, offset + aligned, this.buffer, 0, this.pendingLength);
            length = aligned;
        }
        writeChunks(data, offset, length);
    }

    @Override
    public final void close() throws IOException {
        // Flushes the held tail, which may be shorter than 16 bytes, so it is encrypted and MACed
        // before the underlying stream closes.
        writeChunks(this.buffer, 0, this.pendingLength);
        this.pendingLength = 0;
        CommonUtils.closeQuietly(this.mirror);
        super.close();
    }
}
