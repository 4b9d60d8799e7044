package com.fenbemex.stream.server.web.engine.http.core;

import app.util.AppUtils;
import app.util.CommonUtils;
import app.util.DebugLog;
import app.util.PathUtils;

import android.net.Uri;

import com.fenbemex.provider.FileOperations;
import com.fenbemex.stream.server.web.engine.http.core.response.Response;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

import security.tls.TlsSockets;

/**
 * A small HTTP/1.1 server: one thread accepts, one thread per connection reads requests (with
 * keep-alive) and hands each to serve(Session). Request bodies are parsed on demand by
 * Session.parseBody: form fields, a raw body as "postData", and uploaded files written under the
 * session's upload path through the app's storage providers.
 */
public abstract class BaseHttpServer {

	private static final String TAG = "HttpCore";

	public interface ServerSocketFactory {
		ServerSocket create() throws IOException;
	}

	/** Serves over TLS with the given factory. */
	public static final class SecureFactory implements ServerSocketFactory {
		private final SSLServerSocketFactory factory;

		public SecureFactory(SSLServerSocketFactory factory) {
			this.factory = factory;
		}

		@Override
		public ServerSocket create() throws IOException {
			SSLServerSocket socket = (SSLServerSocket) factory.createServerSocket();
			socket.setNeedClientAuth(false);
			TlsSockets.configure(socket);
			return socket;
		}
	}

	public static final class ResponseException extends Exception {
		public final int status;

		public ResponseException(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	protected ServerSocketFactory serverSocketFactory = ServerSocket::new;
	private final String hostname;
	private final int port;
	private volatile ServerSocket serverSocket;
	private final Set<Socket> connections = ConcurrentHashMap.newKeySet();

	/** hostname null listens on every interface. */
	protected BaseHttpServer(String hostname, int port) {
		this.hostname = hostname;
		this.port = port;
	}

	public abstract Response serve(Session session);

	/** Binds and starts accepting; timeout is the read timeout of each connection in ms. */
	public void start(final int timeout) throws IOException {
		final ServerSocket ss = serverSocketFactory.create();
		ss.setReuseAddress(true);
		ss.bind(hostname != null ? new InetSocketAddress(hostname, port) : new InetSocketAddress(port));
		serverSocket = ss;
		Thread accept = new Thread(() -> {
			while (!ss.isClosed()) {
				try {
					final Socket socket = ss.accept();
					if (timeout > 0) {
						socket.setSoTimeout(timeout);
					}
					connections.add(socket);
					Thread worker = new Thread(() -> handle(socket), "HttpConnection");
					worker.setDaemon(true);
					worker.start();
				} catch (IOException e) {
					if (!ss.isClosed()) {
						DebugLog.logErrorException(TAG, e);
					}
				}
			}
		}, "HttpServer:" + port);
		accept.setDaemon(true);
		accept.start();
	}

	public void stop() {
		CommonUtils.closeServerSocket(serverSocket);
		for (Socket socket : connections) {
			CommonUtils.closeSocket(socket);
		}
		connections.clear();
	}

	public final int getListeningPort() {
		ServerSocket ss = serverSocket;
		return ss != null ? ss.getLocalPort() : -1;
	}

	private void handle(Socket socket) {
		try {
			InputStream in = new BufferedInputStream(socket.getInputStream(), 8192);
			OutputStream out = socket.getOutputStream();
			while (!socket.isClosed()) {
				Session session;
				try {
					session = Session.read(in);
				} catch (ResponseException e) {
					Response.create(e.status, "text/plain", e.getMessage()).send(out, false, false);
					break;
				}
				if (session == null) {
					break;
				}
				Response res;
				try {
					res = serve(session);
				} catch (Exception e) {
					DebugLog.logErrorException(TAG, e);
					res = Response.create(500, "text/plain", "SERVER INTERNAL ERROR: " + e.getMessage());
				}
				if (res == null) {
					res = Response.create(404, "text/plain", "Not Found");
				}
				session.skipBody();
				res.send(out, "HEAD".equals(session.getMethod()), session.keepAlive);
				if (!session.keepAlive) {
					break;
				}
			}
		} catch (IOException e) {
			// client went away or timed out
		} finally {
			connections.remove(socket);
			CommonUtils.closeSocket(socket);
		}
	}

	public static final class Session {
		private static final Pattern DISPOSITION_NAME = Pattern.compile("[ ;]name=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
		private static final Pattern DISPOSITION_FILENAME = Pattern.compile("filename=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);

		private final String method;
		private String uri;
		private final Map<String, String> headers;
		private final Map<String, String> parms = new HashMap<>();
		private final InputStream in;
		private long bodyLeft;
		private String uploadPath;
		final boolean keepAlive;

		private Session(String method, String uri, Map<String, String> headers, InputStream in, boolean http11) {
			this.method = method;
			this.uri = uri;
			this.headers = headers;
			this.in = in;
			String length = headers.get("content-length");
			bodyLeft = length != null ? Long.parseLong(length.trim()) : 0;
			String connection = headers.get("connection");
			keepAlive = connection != null ? !"close".equalsIgnoreCase(connection.trim()) : http11;
		}

		/** Reads the next request head; null at end of stream. */
		static Session read(InputStream in) throws IOException, ResponseException {
			String line = readLine(in);
			while (line != null && line.isEmpty()) {
				line = readLine(in);
			}
			if (line == null) {
				return null;
			}
			String[] parts = line.split(" ");
			if (parts.length < 2) {
				throw new ResponseException(400, "BAD REQUEST: Syntax error.");
			}
			Map<String, String> headers = new HashMap<>();
			for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in)) {
				int colon = h.indexOf(':');
				if (colon > 0) {
					headers.put(h.substring(0, colon).trim().toLowerCase(Locale.US), h.substring(colon + 1).trim());
				}
			}
			if (headers.containsKey("transfer-encoding")) {
				throw new ResponseException(400, "BAD REQUEST: Chunked request bodies are not supported.");
			}
			String target = parts[1];
			int q = target.indexOf('?');
			Session session;
			try {
				session = new Session(parts[0].toUpperCase(Locale.US), Uri.decode(q >= 0 ? target.substring(0, q) : target), headers, in,
						parts.length > 2 && parts[2].equals("HTTP/1.1"));
			} catch (NumberFormatException e) {
				throw new ResponseException(400, "BAD REQUEST: Content-Length.");
			}
			if (q >= 0) {
				decodeParms(target.substring(q + 1), session.parms);
			}
			return session;
		}

		private static String readLine(InputStream in) throws IOException {
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			int c;
			while ((c = in.read()) >= 0) {
				if (c == '\n') {
					break;
				}
				if (line.size() > 16384) {
					throw new IOException("Header line too long");
				}
				line.write(c);
			}
			if (c < 0 && line.size() == 0) {
				return null;
			}
			String s = new String(line.toByteArray(), StandardCharsets.UTF_8);
			return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
		}

		private static void decodeParms(String query, Map<String, String> into) {
			for (String pair : query.split("&")) {
				if (pair.isEmpty()) {
					continue;
				}
				int eq = pair.indexOf('=');
				String key = eq >= 0 ? pair.substring(0, eq) : pair;
				String value = eq >= 0 ? pair.substring(eq + 1) : "";
				into.put(Uri.decode(key.replace('+', ' ')), Uri.decode(value.replace('+', ' ')));
			}
		}

		public String getMethod() {
			return method;
		}

		public String getUri() {
			return uri;
		}

		public void setUri(String uri) {
			this.uri = uri;
		}

		/** Header names are lower case. */
		public Map<String, String> getHeaders() {
			return headers;
		}

		public Map<String, String> getParms() {
			return parms;
		}

		/** For PUT the path of the file to write, for a multipart POST the folder to upload into. */
		public void setUploadPath(String path) {
			this.uploadPath = path;
		}

		private int readBody(byte[] buf, int len) throws IOException {
			if (bodyLeft <= 0) {
				return -1;
			}
			int n = in.read(buf, 0, (int) Math.min(len, bodyLeft));
			if (n < 0) {
				throw new IOException("Request body ended early");
			}
			bodyLeft -= n;
			return n;
		}

		void skipBody() throws IOException {
			byte[] buf = new byte[8192];
			while (readBody(buf, buf.length) >= 0) {
				// discard what serve did not read
			}
		}

		/**
		 * Reads the body: a PUT is stored at the upload path, a multipart POST stores each file
		 * part in the upload folder (files maps its name to the new file's info) and its other
		 * fields into the parameters, a form POST fills the parameters, any other body is put
		 * into files as "postData".
		 */
		public void parseBody(Map<String, Object> files) throws IOException, ResponseException {
			String contentType = headers.get("content-type");
			if ("PUT".equals(method)) {
				OutputStream out = openUpload(uploadPath);
				byte[] buf = new byte[64 * 1024];
				try {
					for (int n; (n = readBody(buf, buf.length)) >= 0; ) {
						out.write(buf, 0, n);
					}
				} finally {
					out.close();
				}
				files.put(PathUtils.getFileName(uploadPath), FileOperations.findInfo(uploadPath));
				return;
			}
			if (contentType != null && contentType.toLowerCase(Locale.US).startsWith("multipart/form-data")) {
				Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?", Pattern.CASE_INSENSITIVE).matcher(contentType);
				if (!m.find()) {
					throw new ResponseException(400, "BAD REQUEST: Content type is multipart/form-data but boundary missing.");
				}
				File spool = File.createTempFile("upload", ".tmp", CommonUtils.appContext.getCacheDir());
				try {
					try (OutputStream out = new FileOutputStream(spool)) {
						byte[] buf = new byte[64 * 1024];
						for (int n; (n = readBody(buf, buf.length)) >= 0; ) {
							out.write(buf, 0, n);
						}
					}
					parseMultipart(m.group(1), spool, files);
				} finally {
					spool.delete();
				}
				return;
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = readBody(buf, buf.length)) >= 0; ) {
				body.write(buf, 0, n);
			}
			String text = new String(body.toByteArray(), StandardCharsets.UTF_8);
			if (contentType != null && contentType.toLowerCase(Locale.US).startsWith("application/x-www-form-urlencoded")) {
				decodeParms(text.trim(), parms);
			} else if (text.length() > 0) {
				files.put("postData", text);
			}
		}

		private static OutputStream openUpload(String path) throws ResponseException {
			OutputStream out = path != null ? FileOperations.openOutputStream(path) : null;
			if (out == null) {
				throw new ResponseException(403, "FORBIDDEN: Cannot write " + path);
			}
			return out;
		}

		private void parseMultipart(String boundary, File spool, Map<String, Object> files) throws IOException, ResponseException {
			try (RandomAccessFile raf = new RandomAccessFile(spool, "r"); FileChannel channel = raf.getChannel()) {
				MappedByteBuffer buf = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
				byte[] marker = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
				int pos = indexOf(buf, marker, 0);
				while (pos >= 0) {
					int partStart = pos + marker.length;
					int next = indexOf(buf, marker, partStart);
					if (next < 0) {
						break;
					}
					int headEnd = indexOf(buf, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
					if (headEnd < 0 || headEnd > next) {
						throw new ResponseException(400, "BAD REQUEST: Malformed multipart part.");
					}
					String head = string(buf, partStart, headEnd);
					int dataStart = headEnd + 4;
					int dataEnd = Math.max(dataStart, next - 2);
					Matcher name = DISPOSITION_NAME.matcher(head);
					Matcher fileName = DISPOSITION_FILENAME.matcher(head);
					if (fileName.find()) {
						String safeName = PathUtils.getFileName(fileName.group(1).replace('\\', '/'));
						if (safeName.length() > 0 && !safeName.equals(".") && !safeName.equals("..")) {
							String path = AppUtils.joinPath(uploadPath, safeName);
							try (OutputStream out = openUpload(path)) {
								byte[] chunk = new byte[64 * 1024];
								for (int p = dataStart; p < dataEnd; ) {
									int n = Math.min(chunk.length, dataEnd - p);
									buf.position(p);
									buf.get(chunk, 0, n);
									out.write(chunk, 0, n);
									p += n;
								}
							}
							files.put(safeName, FileOperations.findInfo(path));
						}
					} else if (name.find()) {
						parms.put(name.group(1), string(buf, dataStart, dataEnd));
					}
					pos = next;
				}
			}
		}

		private static String string(MappedByteBuffer buf, int from, int to) {
			byte[] bytes = new byte[to - from];
			buf.position(from);
			buf.get(bytes);
			return new String(bytes, StandardCharsets.UTF_8);
		}

		private static int indexOf(MappedByteBuffer buf, byte[] needle, int from) {
			int last = buf.limit() - needle.length;
			outer:
			for (int i = from; i <= last; i++) {
				for (int j = 0; j < needle.length; j++) {
					if (buf.get(i + j) != needle[j]) {
						continue outer;
					}
				}
				return i;
			}
			return -1;
		}
	}
}
