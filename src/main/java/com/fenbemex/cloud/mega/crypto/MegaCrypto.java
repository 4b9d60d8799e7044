/*
 * Collects the AES and RSA helpers for the storage service's client: password key derivation, node
 * and session key decryption, CTR ciphers for content, and CBC-MAC pieces for uploads.
 * Single-block AES work goes through one shared zero-IV CBC cipher, guarded by the class lock of
 * the two synchronized methods that use it, so each 16-byte block is handled as plain AES.
 * EncryptingOutputStream uses buildChunkMacKey, cbcMacUpdate and getChunkBoundary while writing.
 * computeMetaMac later condenses the per-chunk MACs into a 32-byte array.
 */
package com.fenbemex.cloud.mega.crypto;

import app.util.Base64Codec;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateKeySpec;
import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class MegaCrypto {
    /**
     * Shared by aesDecryptBlock and aesEncryptBlock, which re-init it on every call. It stays null
     * if the provider lacks the transformation.
     */
    private static Cipher cipher;
    /**
     * A zero IV makes a one-block CBC operation equal to raw AES on that block.
     */
    private static final IvParameterSpec ZERO_IV = new IvParameterSpec(new byte[16]);
    static {
        try {
            cipher = Cipher.getInstance("AES/CBC/NOPADDING");
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
    }

    // The first eight chunks grow in 128 KiB steps, all later chunks are 1 MiB
    static long getChunkBoundary(long length) {
        // Boundaries run 131072, 393216, 786432 and so on, each step 131072 larger than the one
        // before, and the eighth ends at 4718592. A length is matched to the chunk it falls in,
        // and that chunk's end is returned.
        long start = 0;
        for (int index = 1; index <= 8; index++) {
            long end = start + (((long) index) * 131072);
            if (length >= start && length < end) {
                return end;
            }
            start = end;
        }
        // Past the eighth chunk, the offset from 4718592 is rounded down to a multiple of 1048576
        // and one more step is added: 5000000 gives 0 + 4718592 + 1048576 = 5767168.
        return ((length - start) & ~0xfffffL) + start + 1048576L;
    }

    /**
     * Copies up to length bytes and returns how many were copied, fewer if the input ends first.
     */
    static long copyStream(InputStream in, OutputStream out, long length) throws IOException {
        byte[] buffer = new byte[32768];
        // -1 means copy until the end of the input.
        if (length == -1) {
            length = Long.MAX_VALUE;
        }
        long totalWritten = 0;
        while (length > 0) {
            int chunkSize = in.read(buffer, 0, (int) Math.min(length, buffer.length));
            if (chunkSize < 0) {
                break;
            }
            out.write(buffer, 0, chunkSize);
            length -= chunkSize;
            totalWritten += chunkSize;
        }
        return totalWritten;
    }

    /**
     * Builds a 10-character id from upper case letters, lower case letters and digits.
     */
    static String randomId() {
        String id = "";
        Random random = new Random();
        for (int index = 0; index < 10; index++) {
            int idx = random.nextInt(62);
            id += "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".substring(idx, idx + 1);
        }
        return id;
    }

    /**
     * Derives the login hash from the lowercased password, using the first 16 bytes of seed as the
     * AES key.
     */
    static String deriveLoginHash(String password, byte[] seed) throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        byte[] passBytes = password.toLowerCase(Locale.US).getBytes();
        byte[] buffer = new byte[16];

        for (int i = 0; i < passBytes.length; i++) {
            // Password bytes are XORed into the 16-byte buffer cyclically, so byte 16 lands on
            // byte 0 again.
            buffer[i & 15] = (byte) (buffer[i & 15] ^ passBytes[i]);
        }

        SecretKeySpec secretKeySpec = keySpecAt(seed, 0);

        for (int i = 0; i < 16384; i++) {
            buffer = encryptBlocks(secretKeySpec, buffer);
        }

        // Only bytes 0 to 3 and 8 to 11 of the final block are encoded, giving an 8-byte hash.
        return Base64Codec.encode(new byte[]{buffer[0], buffer[1], buffer[2], buffer[3], buffer[8], buffer[9], buffer[10], buffer[11]}, 11);
    }

    /**
     * Decrypts the base64 blob with keySpec block by block, then reads four length-prefixed
     * integers from it in sequence.
     */
    static PrivateKey rsaPrivateKeyFrom(String rawKey, SecretKeySpec keySpec) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        byte[] decrypted = aesDecryptEcb(keySpec, decodeBase64(rawKey));
        BigInteger[] keyParts = new BigInteger[4];
        int offset = 0;

        // Each part is a 16-bit bit length followed by the big-endian number
        for (int i = 0; i < 4; i++) {
            // The 16-bit prefix counts bits, rounded up to bytes: prefix 0x04 0x00 is 1024 bits,
            // and (1024 + 7) / 8 = 128 bytes.
            int byteLen = (((decrypted[offset] & 255) * 256) + (decrypted[offset + 1] & 255) + 7) / 8;
            offset += 2;
            byte[] numBytes = new byte[byteLen];
            System.arraycopy(decrypted, offset, numBytes, 0, numBytes.length);
            offset += byteLen;
            keyParts[i] = new BigInteger(1, numBytes);
        }

        // The modulus is the product of the first two parts, and the third part is the private
        // exponent.
        return KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateKeySpec(keyParts[0].multiply(keyParts[1]), keyParts[2]));
    }

    /**
     * Checked exceptions from getInstance and init come back wrapped in RuntimeException, and
     * runtime ones pass through unchanged.
     */
    public static Cipher createCbcCipher(SecretKeySpec keySpec, int mode) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NOPADDING");
            cipher.init(mode, keySpec, ZERO_IV);
            return cipher;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns a CTR cipher positioned at byte start of the content, so decryption can begin
     * mid-stream. The key is folded to 16 bytes, and the counter block is the nonce plus the block
     * index.
     */
    public static Cipher createCtrCipherAt(byte[] key, long start) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, ShortBufferException {
        int offset = (int) (start % 16);
        SecretKeySpec keySpec = keySpecAt(foldKey(key), 0);
        byte[] nonce = deriveNonce(key);
        // Example: start 100 gives offset 4 and block index 6, so the counter is the nonce plus 6.
        byte[] counterBytes = new BigInteger(1, nonce).add(BigInteger.valueOf((start - offset) / 16)).toByteArray();

        IvParameterSpec ivSpec;
        // toByteArray can add a sign byte, giving 17 bytes, so the low 16 are taken. A shorter
        // result is left-padded with zeros.
        if (counterBytes.length >= 16) {
            ivSpec = new IvParameterSpec(counterBytes, counterBytes.length - 16, 16);
        } else {
            byte[] paddedCounter = new byte[16];
            System.arraycopy(counterBytes, 0, paddedCounter, 16 - counterBytes.length, counterBytes.length);
            ivSpec = new IvParameterSpec(paddedCounter);
        }

        Cipher cipher = Cipher.getInstance("AES/CTR/NOPADDING");
        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);

        // Running offset zero bytes through the cipher uses up that much keystream, so the next
        // update lines up with byte start.
        if (offset != 0) {
            byte[] skipBuffer = new byte[offset];
            cipher.update(skipBuffer, 0, offset, skipBuffer);
            Arrays.fill(skipBuffer, (byte) 0);
        }

        return cipher;
    }

    /**
     * The counter starts at the nonce itself, block 0, so this cipher fits a stream that begins at
     * the first byte. keySpec comes from the caller as is, while createCtrCipherAt folds the key
     * itself.
     */
    public static Cipher createCtrEncryptCipher(byte[] key, SecretKeySpec keySpec) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        byte[] nonce = deriveNonce(key);
        Cipher cipher = Cipher.getInstance("AES/CTR/NOPADDING");
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(nonce));
        return cipher;
    }

    /**
     * A decoded key longer than 32 bytes is treated as RSA-encrypted, and its first 16 plain bytes
     * are kept. Otherwise it is AES-decrypted block by block with parentKey.
     */
    static SecretKeySpec decryptSessionKey(String rawKey, Key parentKey, PrivateKey privateKey) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] encryptedKey = decodeBase64(rawKey);
        byte[] keyBytes = encryptedKey.length > 32 ? rsaDecryptPadded(encryptedKey, 16, privateKey) : aesDecryptEcb(parentKey, encryptedKey);
        return new SecretKeySpec(keyBytes, "AES");
    }

    /**
     * Skips exactly count bytes. A zero skip is retried once, and a second zero or a negative
     * result throws EOFException.
     */
    public static void skipFully(InputStream input, long count) throws IOException {
        while (count > 0) {
            long skipped = input.skip(count);
            if (skipped == 0) {
                skipped = input.skip(count);
            }

            if (skipped <= 0) {
                throw new EOFException();
            }

            count -= skipped;
        }
    }

    static byte[] randomBytes(int length) {
        return new SecureRandom().generateSeed(length);
    }

    /**
     * Turns a password into a 16-byte key. Its characters become bytes, which are zero-padded and
     * split into 16-byte AES keys, and a fixed block is then encrypted 65536 times with each key
     * in turn.
     */
    static byte[] prepareKeyFromString(String input) throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        int length = input.length();
        int[] blocks = new int[(length + 3) / 4];

        for (int i = 0; i < length; i++) {
            // For characters below 256, the shift and reverseBytes put character i into byte i & 3
            // of its int, which the next loop reads back. For example, "a" at index 1 becomes 97
            // << 16, is reversed into bits 8 to 15, and is read back by >>> 8.
            int chunk = input.charAt(i) << 24 - ((i & 3) * 8);
            blocks[i >> 2] |= Integer.reverseBytes(chunk);
        }

        byte[] raw = new byte[length];

        for (int i = 0; i < raw.length; i++) {
            raw[i] = (byte) (blocks[i / 4] >>> ((i & 3) * 8));
        }

        // The length rounds up to a multiple of 16, with at least 16: 5 characters give 16 bytes
        // and one key, and 20 characters give 32 bytes and two keys.
        byte[] paddedKey = new byte[Math.max(16, (length + 15) & -16)];
        System.arraycopy(raw, 0, paddedKey, 0, length);
        int keyCount = paddedKey.length / 16;
        SecretKeySpec[] specs = new SecretKeySpec[keyCount];

        for (int i = 0; i < specs.length; i++) {
            specs[i] = keySpecAt(paddedKey, i * 16);
        }

        // Fixed initial key block, the service's constant
        byte[] block = new byte[]{(byte) 0x93, (byte) 0xC4, 0x67, (byte) 0xE3, 0x7D, (byte) 0xB0, (byte) 0xC7, (byte) 0xA4, (byte) 0xD1,
                (byte) 0xBE, 0x3F, (byte) 0x81, 0x01, 0x52, (byte) 0xCB, 0x56};

        // Each round applies every key once, so two keys mean 131072 encryptions.
        for (int round = 0; round < 65536; round++) {
            for (SecretKeySpec spec : specs) {
                block = encryptBlocks(spec, block);
            }
        }

        return block;
    }

    /**
     * Decrypts each 16-byte block on its own after a fresh init, which amounts to ECB. The input
     * length must be a multiple of 16.
     */
    static byte[] aesDecryptEcb(Key key, byte[] input) throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        byte[] output = new byte[input.length];
        for (int offset = 0; offset < input.length; offset += 16) {
            System.arraycopy(aesDecryptBlock(key, input, offset, 16), 0, output, offset, 16);
        }
        return output;
    }

    /**
     * Synchronized because the static cipher is re-initialized on each call; two threads
     * interleaving init and doFinal would mix keys and data.
     */
    private static synchronized byte[] aesDecryptBlock(Key key, byte[] input, int offset, int length) throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        cipher.init(Cipher.DECRYPT_MODE, key, ZERO_IV);
        return cipher.doFinal(input, offset, length);
    }

    /**
     * Runs a CBC-MAC over the chunk MACs in order under keySpec, condenses the 16-byte result to 8
     * bytes, and writes it into sourceBytes. sourceBytes is changed in place, returned, and must
     * hold at least 32 bytes.
     */
    static byte[] computeMetaMac(Collection<byte[]> blocks, byte[] sourceBytes, SecretKeySpec keySpec) throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        byte[] buffer = new byte[16];

        for (byte[] block : blocks) {
            for (int i = 0; i < 16; i++) {
                buffer[i] = (byte) (buffer[i] ^ block[i]);
            }
            buffer = encryptBlocks(keySpec, buffer);
        }

        // Result bytes 0 to 3 become b0^b4 to b3^b7, and bytes 4 to 7 become b8^b12 to b11^b15.
        // Each step reads only bytes that have not yet been overwritten.
        for (int i = 0; i < 4; i++) {
            buffer[i] = (byte) (buffer[i] ^ buffer[i + 4]);
            buffer[i + 4] = (byte) (buffer[i + 8] ^ buffer[i + 12]);
        }

        // The 8-byte MAC fills bytes 24 to 31 first, so the fold over bytes 0 to 31, which
        // replaces bytes 0 to 15, includes it.
        System.arraycopy(buffer, 0, sourceBytes, 24, 8);
        System.arraycopy(foldKey(sourceBytes), 0, sourceBytes, 0, 16);
        return sourceBytes;
    }

    /**
     * A 16-byte key comes back as the same array. Longer input yields byte i XOR byte i + 16 for i
     * below 16, so it needs at least 32 bytes.
     */
    public static byte[] foldKey(byte[] input) {
        if (input.length == 16) {
            return input;
        }

        byte[] foldedKey = new byte[16];

        for (int i = 0; i < 16; i++) {
            foldedKey[i] = (byte) (input[i] ^ input[i + 16]);
        }

        return foldedKey;
    }

    /**
     * XORs each 16-byte block into buffer and encrypts buffer onto itself, so the caller's array
     * holds the running MAC. A block that fails is printed and skipped.
     */
    static byte[] cbcMacUpdate(byte[] data, int offset, int length, byte[] buffer, Cipher cipher) {

        for (int i = 0; i < length; i += 16) {
            for (int j = 0; j < 16; j++) {
                buffer[j] = (byte) (buffer[j] ^ data[offset + i + j]);
            }
            try {
                // The cipher was initialized with a zero IV and doFinal resets to it, so each call
                // encrypts one plain AES block.
                cipher.doFinal(buffer, 0, 16, buffer);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return buffer;
    }

    /**
     * RSA-decrypts data without its first two bytes and returns outputLength bytes of the result.
     */
    static byte[] rsaDecryptPadded(byte[] data, int outputLength, PrivateKey privateKey) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/NOPADDING");
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        byte[] decrypted = cipher.doFinal(data, 2, data.length - 2);
        int offset = 2;

        // Skip up to two leading zero bytes
        if (decrypted[0] != 0) {
            // Example: a result starting 00 00 is read from byte 2, one starting 00 07 from byte
            // 1, and one starting 07 from byte 0.
            offset = 0;
        } else if (decrypted[1] != 0) {
            offset = 1;
        }

        byte[] result = new byte[outputLength];
        System.arraycopy(decrypted, offset, result, 0, outputLength);
        return result;
    }

    /**
     * Unlike aesDecryptEcb, this runs CBC over the whole input with the zero IV, so blocks after
     * the first are chained. The length must be a multiple of 16.
     */
    static byte[] aesDecrypt(byte[] rawKey, byte[] input) throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        return aesDecryptBlock(new SecretKeySpec(rawKey, "AES"), input, 0, input.length);
    }

    /**
     * Takes 16 bytes from offset, so the array must hold offset + 16 bytes.
     */
    private static SecretKeySpec keySpecAt(byte[] key, int offset) {
        return new SecretKeySpec(key, offset, 16, "AES");
    }

    static String encodeBase64(byte[] data) {
        return Base64Codec.encode(data, 11);
    }

    static byte[] decodeBase64(String encoded) {
        return Base64Codec.decode(encoded, 11);
    }

    /**
     * Encrypts each 16-byte block independently, in ECB style.
     */
    static byte[] aesEncryptEcb(Key key, byte[] input) throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        byte[] output = new byte[input.length];
        for (int offset = 0; offset < input.length; offset += 16) {
            System.arraycopy(aesEncryptBlock(key, input, offset, 16), 0, output, offset, 16);
        }
        return output;
    }

    /**
     * Short input is zero-padded up to a multiple of 16, so 20 bytes are encrypted as 32 and 32
     * bytes come back.
     */
    private static synchronized byte[] aesEncryptBlock(Key key, byte[] input, int offset, int length) throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        if ((length & 15) != 0) {
            int aligned = (length + 15) & -16;
            byte[] temp = new byte[aligned];
            System.arraycopy(input, offset, temp, 0, length);
            input = temp;
            length = temp.length;
            offset = 0;
        }

        cipher.init(Cipher.ENCRYPT_MODE, key, ZERO_IV);
        return cipher.doFinal(input, offset, length);
    }

    /**
     * Only the first 16 bytes of rawKey are used. Input longer than one block is CBC-chained under
     * the zero IV.
     */
    static byte[] aesEncrypt(byte[] rawKey, byte[] input) throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        return encryptBlocks(keySpecAt(rawKey, 0), input);
    }

    private static byte[] encryptBlocks(Key key, byte[] input) throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        return aesEncryptBlock(key, input, 0, input.length);
    }

    public static SecretKeySpec toKeySpec(byte[] key) {
        return keySpecAt(key, 0);
    }

    /**
     * Builds a zero-IV CBC decrypt cipher from the folded key.
     */
    public static Cipher createDecryptCipher(byte[] key) {
        return createCbcCipher(keySpecAt(foldKey(key), 0), Cipher.DECRYPT_MODE);
    }

    /**
     * The chunk MAC seed is key bytes 16 to 23 copied into both halves, so the key needs at least
     * 24 bytes.
     */
    static byte[] buildChunkMacKey(byte[] fileKey) {
        byte[] key = new byte[16];
        System.arraycopy(fileKey, 16, key, 0, 8);
        System.arraycopy(fileKey, 16, key, 8, 8);
        return key;
    }

    /**
     * Key bytes 16 to 23 fill the upper half. The zero lower eight bytes are where
     * createCtrCipherAt adds the block index.
     */
    private static byte[] deriveNonce(byte[] key) {
        byte[] nonce = new byte[16];
        System.arraycopy(key, 16, nonce, 0, 8);
        return nonce;
    }
}
