package com.fenbemex.stream.server.web.engine.http.core.response;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * One HTTP response of the built-in servers: status, content type, headers and a body stream of
 * known length, or of unknown length (size below zero) sent chunked.
 */
public class Response {

	private final int status;
	private final String mimeType;
	private final InputStream data;
	private final long size;
	private final Map<String, String> headers = new LinkedHashMap<>();
	private int bufferSize = 64 * 1024;

	private Response(int status, String mimeType, InputStream data, long size) {
		this.status = status;
		this.mimeType = mimeType;
		this.data = data;
		this.size = data == null ? 0 : size;
	}

	public static Response create(int status, String mimeType, InputStream data, long size) {
		return new Response(status, mimeType, data, size);
	}

	public static Response create(int status, String mimeType, String text) {
		byte[] bytes = (text != null ? text : "").getBytes(StandardCharsets.UTF_8);
		if (mimeType != null && (mimeType.startsWith("text/") || mimeType.contains("json")) && !mimeType.contains("charset")) {
			mimeType += "; charset=UTF-8";
		}
		return new Response(status, mimeType, new ByteArrayInputStream(bytes), bytes.length);
	}

	public static Response create(String mimeType, InputStream data) {
		return new Response(200, mimeType, data, -1);
	}

	public void addHeader(String name, String value) {
		headers.put(name, value);
	}

	/** Size of the buffer the body is copied through. */
	public void setMaxParallel(int bufferSize) {
		if (bufferSize > 0) {
			this.bufferSize = bufferSize;
		}
	}

	public int getStatus() {
		return status;
	}

	private boolean hasHeader(String name) {
		for (String key : headers.keySet()) {
			if (key.equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}

	/** Writes status line, headers and (unless headOnly) the body, then closes the body stream. */
	public void send(OutputStream out, boolean headOnly, boolean keepAlive) throws IOException {
		try {
			SimpleDateFormat gmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
			gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
			boolean noBody = status == 304 || status == 204 || (status >= 100 && status < 200);
			boolean chunked = !noBody && size < 0;
			StringBuilder sb = new StringBuilder("HTTP/1.1 ").append(status).append(' ').append(reason(status)).append("\r\n");
			if (mimeType != null && !hasHeader("Content-Type")) {
				sb.append("Content-Type: ").append(mimeType).append("\r\n");
			}
			if (!hasHeader("Date")) {
				sb.append("Date: ").append(gmt.format(new Date())).append("\r\n");
			}
			for (Map.Entry<String, String> e : headers.entrySet()) {
				if (!e.getKey().equalsIgnoreCase("Content-Length")) {
					sb.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
				}
			}
			sb.append("Connection: ").append(keepAlive ? "keep-alive" : "close").append("\r\n");
			if (chunked) {
				sb.append("Transfer-Encoding: chunked\r\n");
			} else if (!noBody) {
				sb.append("Content-Length: ").append(size).append("\r\n");
			}
			sb.append("\r\n");
			out.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
			if (!headOnly && !noBody && data != null) {
				byte[] buf = new byte[bufferSize];
				long left = size;
				while (chunked || left > 0) {
					int n = data.read(buf, 0, chunked ? buf.length : (int) Math.min(buf.length, left));
					if (n < 0) {
						break;
					}
					if (chunked) {
						out.write((Integer.toHexString(n) + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
						out.write(buf, 0, n);
						out.write(CRLF);
					} else {
						out.write(buf, 0, n);
						left -= n;
					}
				}
				if (chunked) {
					out.write("0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				} else if (left > 0) {
					// the body ended early: the declared length can no longer be met
					throw new IOException("Body shorter than Content-Length");
				}
			}
			out.flush();
		} finally {
			if (data != null) {
				try {
					data.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

	private static final byte[] CRLF = { '\r', '\n' };

	private static String reason(int status) {
		switch (status) {
			case 200: return "OK";
			case 204: return "No Content";
			case 206: return "Partial Content";
			case 301: return "Moved Permanently";
			case 304: return "Not Modified";
			case 400: return "Bad Request";
			case 401: return "Unauthorized";
			case 403: return "Forbidden";
			case 404: return "Not Found";
			case 416: return "Requested Range Not Satisfiable";
			case 500: return "Internal Server Error";
			default: return "Status";
		}
	}
}
