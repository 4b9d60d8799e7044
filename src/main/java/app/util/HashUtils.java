/*
 * Hashes strings and byte streams. The single- and multi-algorithm digest methods both lead into
 * updateDigests, which takes one MessageDigest per algorithm from a shared cache, resets it, feeds
 * every read buffer to all of them and then closes the stream. The multi method then renders each
 * result as zero-padded lowercase hex. Failures and thread interruption give null from the multi
 * method and "" from the single one. javaHash is a separate polynomial string hash behind the Uri,
 * CharSequence and case-insensitive helpers.
 */
package app.util;

import android.net.Uri;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class HashUtils {

    /**
     * Keyed by the upper-cased algorithm name; each instance is reused across calls and reset
     * before use instead of being created again.
     */
    private static final Map<String, MessageDigest> digestCache = new HashMap<>();

    public static int hashUri(Uri uri) {
        return javaHash(uri.toString());
    }

    public static int hashCharSequence(CharSequence cs) {
        return javaHash(cs.toString());
    }

    /**
     * toLowerCase uses the default locale, so case folding follows it.
     */
    public static int hashIgnoreCase(CharSequence text) {
        return javaHash(text.toString().toLowerCase());
    }

    /**
     * Returns "" rather than null when hashing fails or the thread is interrupted.
     */
    public static String digestStream(InputStream inStream, int bufSize, String algorithm) {
        final String[] digests = digestStreamMulti(inStream, bufSize, algorithm);
        return digests != null ? digests[0] : "";
    }

    public static String crc32(byte[] dataBytes) {
        return digestBytes(dataBytes, "CRC-32");
    }

    public static String digestBytes(byte[] bytes, String algorithm) {
        // The read buffer is capped at 8 KB and is never larger than the input.
        return digestStream(new ByteArrayInputStream(bytes), Math.min(8 * 1024, bytes.length), algorithm);
    }

    public static String[] digestStreamMulti(InputStream inStream, int bufSize, String... algorithms) {
        final List<String> resultDigests = new ArrayList<>(algorithms.length);
        final MessageDigest[] digests = updateDigests(inStream, bufSize, algorithms);
        if (digests != null) {
            for (MessageDigest d : digests) {
                // The width is two hex digits per digest byte, so an MD5 result uses "%032x" and
                // leading zero bytes survive; the signum 1 keeps a set high bit from making the
                // number negative.
                resultDigests.add(String.format("%0" + (d.getDigestLength() * 2) + "x", new BigInteger(1, d.digest())));
            }
            return resultDigests.toArray(new String[resultDigests.size()]);
        } else {
            return null;
        }
    }

    /**
     * Starts at 17 and multiplies by 37 before adding each char, so "a" gives 37*17+97 = 726 and
     * the empty string gives 0. The result differs from String.hashCode.
     */
    public static int javaHash(String text) {
        int h = 0;

        if (text.length() > 0) {
            h = 17;
            for (int i = 0; i < text.length(); i++) {
                h = 37 * h + text.charAt(i);
            }
        }
        return h;
    }

    public static String md5(byte[] dataBytes) {
        return digestBytes(dataBytes, "MD5");
    }

    private static MessageDigest[] updateDigests(InputStream inputStream, int bufSize, String... algorithms) {
        try {
            final MessageDigest[] messageDigests = new MessageDigest[algorithms.length];
            int i = 0;

            final Thread currentThread = Thread.currentThread();

            for (String algorithm : algorithms) {
                final String name = algorithm.toUpperCase();
                MessageDigest cached = digestCache.get(name);
                if (cached == null) {
                    // CRC-32 is served by Crc32Digest rather than by a MessageDigest provider.
                    if ("CRC-32".equals(name)) {
                        cached = new Crc32Digest();
                    } else {
                        cached = MessageDigest.getInstance(name);
                    }
                    digestCache.put(name, cached);
                } else {
                    cached.reset();
                }

                messageDigests[i++] = cached;
            }

            final byte[] buf = new byte[bufSize];
            int readCount;
            while ((readCount = inputStream.read(buf)) != -1) {
                // Checked after each read, so an interruption abandons the whole result and null
                // is returned.
                if (currentThread.isInterrupted()) {
                    return null;
                }

                for (MessageDigest digest : messageDigests) {
                    digest.update(buf, 0, readCount);
                }
            }

            return messageDigests;
        } catch (Throwable e) {
            DebugLog.logErrorFormat("HashUtils", TextUtils.join("_", algorithms), PathUtils.describeError(e));
            return null;
        } finally {
            // The stream is closed on every path, so callers must not read from it afterwards.
            CommonUtils.closeQuietly(inputStream);
        }
    }

    public static String sha1(byte[] dataBytes) {
        return digestBytes(dataBytes, "SHA-1");
    }
}
