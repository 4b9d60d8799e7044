// Stand-in for the OBEX HeaderSet of BlueCove's javax.obex (named j.d.c_2 in this code): the
// headers of a request or reply, by OBEX header id, and the reply's response code.
package j.d;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class c_2 {
	public static final int NAME = 0x01;
	public static final int TYPE = 0x42;
	public static final int TIME_ISO_8601 = 0x44;

	private final Map<Integer, Object> headers = new LinkedHashMap<>();
	private int responseCode = -1;

	/**
	 * Text headers take a String; byte headers a byte[] (or a String for TYPE, a time in
	 * milliseconds for TIME_ISO_8601); 1- and 4-byte headers a number. Null removes the header.
	 */
	public void a(int id, Object value) {
		if (value == null) {
			headers.remove(id);
		} else {
			headers.put(id, value);
		}
	}

	public Object get(int id) {
		return headers.get(id);
	}

	/** The response code of a reply, e.g. 160 (0xA0) for success. */
	public int b() {
		return responseCode;
	}

	public void setResponseCode(int code) {
		responseCode = code;
	}

	/** The headers in OBEX wire form. */
	public byte[] encode() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Map.Entry<Integer, Object> e : headers.entrySet()) {
			writeHeader(out, e.getKey(), e.getValue());
		}
		return out.toByteArray();
	}

	public static void writeHeader(ByteArrayOutputStream out, int id, Object value) throws IOException {
		out.write(id);
		switch (id & 0xC0) {
			case 0x00: {
				String text = value.toString();
				byte[] chars = text.getBytes(StandardCharsets.UTF_16BE);
				// An empty name is sent without the terminating null, as SETPATH to the root needs.
				int length = 3 + (text.isEmpty() ? 0 : chars.length + 2);
				out.write(length >> 8);
				out.write(length);
				out.write(chars);
				if (!text.isEmpty()) {
					out.write(0);
					out.write(0);
				}
				break;
			}
			case 0x40: {
				byte[] bytes;
				if (value instanceof byte[]) {
					bytes = (byte[]) value;
				} else if (id == TIME_ISO_8601 && value instanceof Number) {
					SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
					format.setTimeZone(TimeZone.getTimeZone("UTC"));
					bytes = format.format(new Date(((Number) value).longValue())).getBytes(StandardCharsets.US_ASCII);
				} else {
					byte[] text = value.toString().getBytes(StandardCharsets.US_ASCII);
					bytes = new byte[text.length + 1];
					System.arraycopy(text, 0, bytes, 0, text.length);
				}
				int length = 3 + bytes.length;
				out.write(length >> 8);
				out.write(length);
				out.write(bytes);
				break;
			}
			case 0x80:
				out.write(((Number) value).intValue());
				break;
			default: {
				long v = ((Number) value).longValue();
				out.write((int) (v >> 24));
				out.write((int) (v >> 16));
				out.write((int) (v >> 8));
				out.write((int) v);
				break;
			}
		}
	}

	/** Reads the headers of data[offset, end); TYPE is given back as a String, without its null. */
	public static c_2 decode(byte[] data, int offset, int end, int responseCode) throws IOException {
		c_2 set = new c_2();
		set.responseCode = responseCode;
		int i = offset;
		while (i < end) {
			int id = data[i] & 0xFF;
			switch (id & 0xC0) {
				case 0x00:
				case 0x40: {
					if (i + 3 > end) {
						throw new IOException("Truncated OBEX header");
					}
					int length = ((data[i + 1] & 0xFF) << 8) | (data[i + 2] & 0xFF);
					if (length < 3 || i + length > end) {
						throw new IOException("Bad OBEX header length");
					}
					if ((id & 0xC0) == 0) {
						int n = length - 3;
						if (n >= 2 && data[i + length - 1] == 0 && data[i + length - 2] == 0) {
							n -= 2;
						}
						set.headers.put(id, new String(data, i + 3, n, StandardCharsets.UTF_16BE));
					} else if (id == TYPE) {
						int n = length - 3;
						if (n > 0 && data[i + length - 1] == 0) {
							n--;
						}
						set.headers.put(id, new String(data, i + 3, n, StandardCharsets.US_ASCII));
					} else {
						byte[] bytes = new byte[length - 3];
						System.arraycopy(data, i + 3, bytes, 0, bytes.length);
						set.headers.put(id, bytes);
					}
					i += length;
					break;
				}
				case 0x80:
					if (i + 2 > end) {
						throw new IOException("Truncated OBEX header");
					}
					set.headers.put(id, (long) (data[i + 1] & 0xFF));
					i += 2;
					break;
				default:
					if (i + 5 > end) {
						throw new IOException("Truncated OBEX header");
					}
					set.headers.put(id, ((long) (data[i + 1] & 0xFF) << 24) | ((data[i + 2] & 0xFF) << 16)
							| ((data[i + 3] & 0xFF) << 8) | (data[i + 4] & 0xFF));
					i += 5;
					break;
			}
		}
		return set;
	}
}
