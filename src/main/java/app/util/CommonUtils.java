/*
 * Static helpers shared across the app: lenient number parsing, binary search, charset-aware
 * conversion between bytes and strings, array copying and filtering, hex encoding, quiet closing
 * of resources, TLS server socket setup and reversible string compression. The charset helpers go
 * through decodeStringRange, decodeStringWithCharset and encodeBytes, which pick a Charset or a
 * charset-name overload by SDK level. Their callers fall back to the platform default charset when
 * those throw. compressString and decompressString form a pair: one compresses UTF-8 bytes and
 * Base64-encodes them, the other reverses this, and each returns null on failure.
 */
package app.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Scanner;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public final class CommonUtils {
  public static int cpuCount = Runtime.getRuntime().availableProcessors();
  public static Charset utf8 = Charset.forName("UTF-8");
  public static Context appContext;
  // The same context as appContext, under the names some callers use; set together with it.
  public static Context context, app;
  public static Activity activity;
  /**
   * Reads the decimal digits of i as an octal number, so parseOctal(755) yields 493; a digit 8 or
   * 9 makes Integer.parseInt throw NumberFormatException.
   */
  public static int parseOctal(int i) {
    return Integer.parseInt(String.valueOf(i), 8);
  }
  /**
   * Returns -1 for null, empty or unparsable text, so a parsed "-1" cannot be told apart from a
   * failure.
   */
  public static int parseInt(String string) {
    return parseIntOrDefault(string, -1);
  }
  public static int parseIntOrDefault(String string, int defaultValue) {
    try {
      if (TextUtils.isEmpty(string)) {
        return defaultValue;
      } else {
        return Integer.parseInt(string);
      }
    } catch (NumberFormatException ignored) {
      return defaultValue;
    }
  }
  /**
   * Searches the ascending range [0, toIndex) of a; a toIndex equal to a.length searches the whole
   * array. A hit returns its index and a miss returns ~insertionPoint, which is always negative.
   * Example: for a = {1, 3, 5} and key 4, mid 1 moves low to 2, mid 2 moves high to 1, the loop
   * ends and ~2 = -3 is returned.
   */
  public static int binarySearchInts(int[] a, int toIndex, int key) {
    int length = a.length;
    if (toIndex < 0) {
      throw new IllegalArgumentException();
    } else if (toIndex > length) {
      throw new ArrayIndexOutOfBoundsException();
    }
    int low = 0;
    int high = toIndex - 1;
    while (low <= high) {
      // Addition binds tighter than >>>, so this is (low + high) >>> 1, and the unsigned shift
      // keeps the midpoint correct even if the sum overflows int.
      int mid = low + high >>> 1;
      int midVal = a[mid];
      if (midVal < key) {
        low = mid + 1;
      } else if (midVal <= key) {
        return mid;
      } else {
        high = mid - 1;
      }
    }
    return ~low;
  }
  /**
   * Same contract as binarySearchInts but over the whole array; a null comparator means the
   * elements' natural ordering is used.
   */
  public static <T> int binarySearch(
      T[] objects, T key, Comparator<? super T> comparator) {
    int low = 0, mid;
    int high = objects.length - 1;
    int comparison;
    if (comparator == null) {
      while (low <= high) {
        mid = (low + high) >>> 1;
        // Each element must implement Comparable, or this cast throws ClassCastException.
        comparison = ((Comparable) objects[mid]).compareTo(key);
        if (comparison < 0) {
          low = mid + 1;
        } else if (comparison <= 0) {
          return mid;
        } else {
          high = mid - 1;
        }
      }
    } else {
      while (low <= high) {
        mid = (low + high) >>> 1;
        comparison = comparator.compare(objects[mid], key);
        if (comparison < 0) {
          low = mid + 1;
        } else if (comparison <= 0) {
          return mid;
        } else {
          high = mid - 1;
        }
      }
    }
    return ~(low);
  }
  /**
   * Decodes length bytes starting at offset. If charset is null or decoding throws, the whole
   * array is decoded with the platform default charset instead.
   */
  public static String decodeBytesRange(byte[] bytes, int offset, int
      length, Charset charset) {
    try {
      if (charset != null) return decodeStringRange(bytes, offset, length, charset);
    } catch (Throwable ignored) {
    }
    return new String(bytes);
  }
  /**
   * Logs any failure, telling an unsupported charset apart from other errors, and then falls back
   * to the platform default charset.
   */
  public static String decodeString(byte[] bytes, Charset charset) {
    if (charset != null) {
      try {
        return decodeStringWithCharset(bytes, charset);
      } catch (UnsupportedEncodingException e) {
        DebugLog.logErrorText("Unsupported charset > " + charset);
      } catch (Throwable e) {
        DebugLog.logErrorText("GET_STRING > " + charset);
      }
    }
    return new String(bytes);
  }
  public static String charsToString(char[] chars, int length) {
    return new String(chars, 0, length);
  }
  /**
   * Builds trust managers from keyStore using the platform default algorithm and combines them
   * with the given key managers in a TLS context; the null argument lets the context use its
   * default random source. Any setup exception is rethrown as an IOException that carries only its
   * message.
   */
  public static SSLServerSocketFactory
  createSslServerSocketFactory(KeyStore keyStore, KeyManager[] keyManagers) throws
      IOException {
    try {
      String defaultAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
      TrustManagerFactory tmf = TrustManagerFactory.getInstance(defaultAlgorithm);
      tmf.init(keyStore);
      SSLContext sc = SSLContext.getInstance("TLS");
      sc.init(keyManagers, tmf.getTrustManagers(), null);
      return sc.getServerSocketFactory();
    } catch (Exception e) {
      throw new IOException(e.getMessage());
    }
  }
  public static void closeCursor(Cursor cursor) {
    if (cursor != null) {
      try {
        cursor.close();
      } catch (Throwable ignored) {
      }
    }
  }
  public static void closeDescriptor(ParcelFileDescriptor descriptor) {
    if (descriptor != null) {
      try {
        descriptor.close();
      } catch (Throwable ignored) {
      }
    }
  }
  /**
   * Flushes OutputStream, PrintWriter and BufferedWriter instances before closing so that pending
   * output is written. A flush failure is swallowed so that close still runs, and a close failure
   * is swallowed too; null is ignored.
   */
  public static void closeQuietly(Closeable closeable) {
    if (closeable != null) {
      try {
        if (closeable instanceof OutputStream) {
          try {
            ((OutputStream) closeable).flush();
          } catch (IOException ignored) {
          }
        } else if (closeable instanceof PrintWriter) {
          try {
            ((PrintWriter) closeable).flush();
          } catch (Exception ignored) {
          }
        } else if (closeable instanceof BufferedWriter) {
          try {
            ((BufferedWriter) closeable).flush();
          } catch (Exception ignored) {
          }
        }
        closeable.close();
      } catch (Throwable ignored) {
      }
    }
  }
  public static void closeServerSocket(ServerSocket serverSocket) {
    if (serverSocket != null) {
      try {
        serverSocket.close();
      } catch (Throwable ignored) {
      }
    }
  }
  public static void closeSocket(Socket socket) {
    if (socket != null) {
      try {
        socket.close();
      } catch (Throwable ignored) {
      }
    }
  }
  public static void closeScanner(Scanner scanner) {
    if (scanner != null) {
      try {
        scanner.close();
      } catch (Throwable ignored) {
      }
    }
  }
  /**
   * True when both are the same reference, including both null; otherwise the result comes from
   * o1.equals, so a null o1 with a non-null o2 gives false.
   */
  public static boolean equalsNullSafe(Object o1, Object o2) {
    return o1 == o2 || o1 != null && o1.equals(o2);
  }
  /**
   * An unknown or unsupported charset name falls back to the platform default encoding.
   */
  public static byte[] toBytesWithCharsetName(String string, String charsetName) {
    try {
      return string.getBytes(charsetName);
    } catch (final Throwable ignored) {
    }
    return string.getBytes();
  }
  public static byte[] toBytes(String string, Charset charset) {
    if (charset != null) {
      try {
        return encodeBytes(string, charset);
      } catch (Throwable ignored) {
      }
    }
    return string.getBytes();
  }
  /**
   * Scans back from the end past zero bytes and keeps the rest; for example {5, 0, 0} stops at
   * length 1 and returns {5}.
   */
  public static byte[] trimTrailingZeros(byte[] input) {
    int i;
    for (i = input.length; input[i - 1] == 0; i--) {
    }
    return copyOf(input, i);
  }
  public static byte[] copyOf(byte[] original, int index) {
    if (index < 0) {
      throw new NegativeArraySizeException(Integer.toString(index));
    }
    return copyRange(original, 0, index);
  }
  /**
   * Copies original[start, end) into a new array of length end - start; if end runs past the
   * original, the tail stays zero. Example: with length 4, start 2 and end 6, the result has 4
   * bytes, the first 2 copied and the last 2 left at 0.
   */
  public static byte[] copyRange(byte[] original, int start, long end) {
    if (start > end) {
      throw new IllegalArgumentException();
    }
    int originalLength = original.length;
    if (start < 0 || start > originalLength) {
      throw new ArrayIndexOutOfBoundsException();
    }
    // The long end is narrowed to int here, so the range length must fit in an int.
    int resultLength = (int) (end - start);
    int copyLength = Math.min(resultLength, originalLength - start);
    byte[] result = new byte[resultLength];
    System.arraycopy(original, start, result, 0, copyLength);
    return result;
  }
  /**
   * System.arraycopy puts the Uri references into an array whose runtime type is Parcelable[]
   * rather than Uri[].
   */
  public static Parcelable[] toParcelableArray(List<Uri> uris) {
    Uri[] arr = uris.toArray(new Uri[uris.size()]);
    Parcelable[] result = new Parcelable[arr.length];
    System.arraycopy(arr, 0, result, 0, arr.length);
    return result;
  }
  /**
   * Pads with nulls when newLength exceeds original.length and truncates when it is shorter.
   */
  public static <T> T[] copyOf(T[] original, int newLength) {
    if (original == null) {
      throw new NullPointerException("original == null");
    }
    if (newLength < 0) {
      throw new NegativeArraySizeException(Integer.toString(newLength));
    }
    return copyOfRange(original, 0, newLength);
  }
  public static <T> T[] copyOfRange(T[] original, int start, int end) {
    int originalLength = original.length;
    if (start > end) {
      throw new IllegalArgumentException();
    }
    if (start < 0 || start > originalLength) {
      throw new ArrayIndexOutOfBoundsException();
    }
    int resultLength = end - start;
    int copyLength = Math.min(resultLength, originalLength - start);
    // Uses reflection on the component type so that the copy keeps the original's runtime array
    // type; a String[] stays a String[].
    @SuppressWarnings("unchecked") T[] result = (T[]) Array
        .newInstance(original.getClass().getComponentType(), resultLength);
    System.arraycopy(original, start, result, 0, copyLength);
    return result;
  }
  /**
   * The result is a plain Object[] holding initialArray's elements followed by appendedValues in
   * order; a null initialArray throws NullPointerException when its length is read.
   */
  public static Object[] concat(Object[] initialArray, Object... appendedValues) {
    if (appendedValues == null) {
      throw new NullPointerException();
    }
    Object[] result = new Object[initialArray.length + appendedValues.length];
    int index = 0;
    for(; index < initialArray.length; index++) {
      result[index] = initialArray[index];
    }
    for(Object arg: appendedValues) {
      result[index++] = arg;
    }
    return result;
  }
  public static long parseLong(String string) {
    return parseLongOrDefault(string);
  }
  /**
   * Each byte becomes two lowercase hex digits. Masking each nibble with 0xf keeps negative bytes
   * correct, so (byte) -1 becomes "ff".
   */
  public static String toHexString(byte[] data) {
    final StringBuilder result = new StringBuilder();
    for (final byte aData : data) {
      result.append(Integer.toHexString((aData >> 4) & 0xf));
      result.append(Integer.toHexString(aData & 0xf));
    }
    return result.toString();
  }
  /**
   * The String constructors and getBytes overloads that take a Charset exist from SDK 9; older
   * releases use the charset name instead, and that path is the one that can raise
   * UnsupportedEncodingException.
   */
  @TargetApi(9)
  public static String decodeStringRange(
      byte[] bytes, int offset, int length, Charset charset) throws UnsupportedEncodingException {
    return AndroidVersion.atLeastSdk9() ? new String(bytes, offset, length, charset) : new String(
        bytes, offset, length, charset.name());
  }
  @TargetApi(9)
  public static String decodeStringWithCharset(byte[] bytes, Charset charset) throws
      UnsupportedEncodingException {
    return AndroidVersion.atLeastSdk9() ? new String(bytes, charset)
        : new String(bytes, charset.name());
  }
  @TargetApi(9)
  public static byte[] encodeBytes(String string,
      Charset charset) throws UnsupportedEncodingException {
    return AndroidVersion.atLeastSdk9() ? string.getBytes(charset) : string.getBytes(charset
      .name());
  }
  /**
   * Keeps the array's order and drops every element equal (by equals) to any filtered value, so
   * {a, b, a, c} with a filtered out becomes {b, c}.
   */
  public static Object[] excludeAll(Object[] array, final Object... filteredObjects) {
    List<Object> filteredList = Arrays.asList(filteredObjects);
    final List<Object> finalList = new ArrayList<>();
    for(Object element: array) {
      if(!filteredList.contains(element)) {
        finalList.add(element);
      }
    }
    return finalList.toArray(new Object[finalList.size()]);
  }
  /**
   * Narrowing to int keeps only the low 32 bits, so "0x100000000" gives 0.
   */
  public static int parseIntAuto(String string) {
    return (int) parseLongAuto(string);
  }
  /**
   * Compresses the input, then Base64-encodes it with the flag value 10, which decompressString
   * must match. On any failure the error is logged and reported and null is returned. The stream
   * is closed in every case.
   */
  private static String compressToString(byte[] input) {
    org.apache.commons.io.output.ByteArrayOutputStream stream = null;
    try {
      stream = new org.apache.commons.io.output.ByteArrayOutputStream(input.length);
      CompressionUtils.compress(input, stream);
      return Base64Codec.encodeToString(stream.toByteArray(), 10);
    } catch (Throwable e) {
      DebugLog.logErrorException("COMPRESS_STRING", e);
      com.c.b.a.a.a.a.a_2.a(e);
    } finally {
      if (stream != null) {
        try {
          stream.close();
        } catch (Throwable ignored) {
        }
      }
    }
    return null;
  }
  /**
   * Only a lowercase "0x" prefix selects base 16; "0X1F" reaches the decimal parse and throws
   * NumberFormatException, and null text throws NullPointerException.
   */
  public static long parseLongAuto(String string) {
    if (string.startsWith("0x")) {
      return Long.parseLong(string.substring(2), 16);
    }
    return Long.parseLong(string);
  }
  /**
   * Reads two characters per byte, and an odd trailing character is ignored, so "abc" gives one
   * byte. Values over 127 wrap, so "ff" becomes -1. Non-hex characters throw
   * NumberFormatException.
   */
  public static byte[] hexToBytes(String hexString) {
    final byte[] result = new byte[hexString.length() / 2];
    for (int i = 0; i < result.length; i++) {
      final int index = i * 2;
      final int oneByte = Integer.parseInt(hexString.substring(index, index + 2), 16);
      result[i] = (byte) oneByte;
    }
    return result;
  }
  public static String compressString(String s) {
    byte[] input = toBytes(s, utf8);
    return compressToString(input);
  }
  private static long parseLongOrDefault(String string) {
    try {
      if (TextUtils.isEmpty(string)) {
        return -1;
      } else {
        return Long.parseLong(string);
      }
    } catch (NumberFormatException ignored) {
      return -1;
    }
  }
  /**
   * Reverses compressString: Base64-decodes with the same flag value 10, decompresses, and decodes
   * the result as UTF-8. Any failure is logged and reported, and null is returned.
   */
  public static String decompressString(String s) {
    try {
      byte[] bytes = CompressionUtils.decompress(Base64Codec.decode(s, 10));
      return decodeStringWithCharset(bytes, utf8);
    } catch (Throwable e) {
      DebugLog.logErrorException("DECOMPRESS_STRING", e);
      com.c.b.a.a.a.a.a_2.a(e);
    }
    return null;
  }
}
