// Stand-in for BlueCove's OBEX client session (named j.b.a.n_2 in this code): speaks OBEX
// (CONNECT, SETPATH, GET, PUT, DELETE, DISCONNECT) over the streams of a link.
package j.b.a;

import j.b.d_2;
import j.d.b_2;
import j.d.c_2;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class n_2 extends f_2 implements b_2 {
	private static final int CONNECTION_ID = 0xCB;
	private static final int BODY = 0x48;
	private static final int END_OF_BODY = 0x49;
	private static final int CONTINUE = 0x90;
	private static final int OK = 0xA0;
	private static final int CREATED = 0xA1;

	private final InputStream in;
	private final OutputStream out;
	private final Closeable link;
	private long connectionId = -1;

	public n_2(InputStream in, OutputStream out, Closeable link) {
		this.in = in;
		this.out = out;
		this.link = link;
	}

	/** The packet size to use until CONNECT agrees on one; OBEX allows 255 to 65535. */
	public void a(int size) {
		packetSize = Math.max(255, Math.min(size, 0xFFFF));
	}

	@Override
	public c_2 d() {
		return new c_2();
	}

	@Override
	public c_2 a(c_2 headers) throws IOException {
		int mtu = Math.max(255, Math.min(d_2.getInt("bluecove.obex.mtu", 0xFFFF), 0xFFFF));
		byte[] raw = transact(0x80, new byte[]{0x10, 0, (byte) (mtu >> 8), (byte) mtu}, encode(headers), 0, null, 0, 0);
		if (raw.length < 7) {
			throw new IOException("Short OBEX connect reply");
		}
		int theirs = ((raw[5] & 0xFF) << 8) | (raw[6] & 0xFF);
		packetSize = Math.max(255, Math.min(mtu, theirs));
		c_2 reply = c_2.decode(raw, 7, raw.length, raw[0] & 0xFF);
		if (reply.get(CONNECTION_ID) != null) {
			connectionId = (Long) reply.get(CONNECTION_ID);
		}
		return reply;
	}

	@Override
	public c_2 a(c_2 headers, boolean backup, boolean create) throws IOException {
		int flags = (backup ? 1 : 0) | (create ? 0 : 2);
		return reply(transact(0x85, new byte[]{(byte) flags, 0}, encode(headers), 0, null, 0, 0));
	}

	@Override
	public j.d.d_2 c(c_2 headers) throws IOException {
		return new Get(headers);
	}

	@Override
	public j.d.d_2 d(c_2 headers) throws IOException {
		return new Put(headers);
	}

	@Override
	public c_2 e(c_2 headers) throws IOException {
		return reply(transact(0x82, null, encode(headers), 0, null, 0, 0));
	}

	@Override
	public c_2 b(c_2 headers) throws IOException {
		return reply(transact(0x81, null, encode(headers), 0, null, 0, 0));
	}

	@Override
	public void b() throws IOException {
		link.close();
	}

	@Override
	public long e() {
		return connectionId;
	}

	@Override
	public void a(long id) {
		connectionId = id;
	}

	private static byte[] encode(c_2 headers) throws IOException {
		return headers != null ? headers.encode() : new byte[0];
	}

	private static c_2 reply(byte[] raw) throws IOException {
		return c_2.decode(raw, 3, raw.length, raw[0] & 0xFF);
	}

	/** Bytes a request packet spends on its head, connection id and given headers. */
	private int overhead(byte[] headers) {
		return 3 + (connectionId != -1 ? 5 : 0) + headers.length;
	}

	/** Sends one request packet and returns the whole reply packet. */
	private synchronized byte[] transact(int opcode, byte[] prefix, byte[] headers, int bodyId, byte[] body, int off, int len) throws IOException {
		ByteArrayOutputStream p = new ByteArrayOutputStream();
		p.write(opcode);
		p.write(0);
		p.write(0);
		if (prefix != null) {
			p.write(prefix);
		}
		if (connectionId != -1 && opcode != 0x80) {
			c_2.writeHeader(p, CONNECTION_ID, connectionId);
		}
		p.write(headers);
		if (body != null) {
			byte[] chunk = new byte[len];
			System.arraycopy(body, off, chunk, 0, len);
			c_2.writeHeader(p, bodyId, chunk);
		}
		byte[] packet = p.toByteArray();
		packet[1] = (byte) (packet.length >> 8);
		packet[2] = (byte) packet.length;
		out.write(packet);
		out.flush();

		int code = in.read();
		int hi = in.read();
		int lo = in.read();
		if (code < 0 || hi < 0 || lo < 0) {
			throw new EOFException("OBEX link closed");
		}
		int length = (hi << 8) | lo;
		if (length < 3) {
			throw new IOException("Bad OBEX reply length");
		}
		byte[] raw = new byte[length];
		raw[0] = (byte) code;
		raw[1] = (byte) hi;
		raw[2] = (byte) lo;
		for (int n = 3; n < length; ) {
			int r = in.read(raw, n, length - n);
			if (r < 0) {
				throw new EOFException("OBEX link closed");
			}
			n += r;
		}
		return raw;
	}

	/** A GET: the reply bodies are fetched packet by packet as the stream is read. */
	private final class Get extends InputStream implements j.d.d_2 {
		private byte[] data = new byte[0];
		private int pos;
		private int code;

		Get(c_2 headers) throws IOException {
			exchange(encode(headers));
		}

		private void exchange(byte[] headers) throws IOException {
			byte[] raw = transact(0x83, null, headers, 0, null, 0, 0);
			code = raw[0] & 0xFF;
			if (code != CONTINUE && code != OK) {
				throw new IOException("OBEX GET failed: " + code);
			}
			c_2 reply = reply(raw);
			Object body = reply.get(BODY) != null ? reply.get(BODY) : reply.get(END_OF_BODY);
			data = body instanceof byte[] ? (byte[]) body : new byte[0];
			pos = 0;
		}

		@Override
		public int read() throws IOException {
			byte[] one = new byte[1];
			return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			while (pos >= data.length) {
				if (code != CONTINUE) {
					return -1;
				}
				exchange(new byte[0]);
			}
			int n = Math.min(len, data.length - pos);
			System.arraycopy(data, pos, b, off, n);
			pos += n;
			return n;
		}

		@Override
		public InputStream e() {
			return this;
		}

		@Override
		public OutputStream f() throws IOException {
			throw new IOException("A GET has no body to write");
		}

		/** A GET closed before its end is aborted, so the session can take the next request. */
		@Override
		public void close() throws IOException {
			if (code == CONTINUE) {
				code = OK;
				transact(0xFF, null, new byte[0], 0, null, 0, 0);
			}
		}

		@Override
		public void b() throws IOException {
			close();
		}
	}

	/** A PUT: the body goes out in packets as it fills them, the last one when it is closed. */
	private final class Put extends OutputStream implements j.d.d_2 {
		private byte[] headers;
		private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		private boolean closed;

		Put(c_2 headers) throws IOException {
			this.headers = encode(headers);
		}

		private int room() {
			return packetSize - overhead(headers) - 3;
		}

		private void send(boolean last) throws IOException {
			byte[] all = buffer.toByteArray();
			int n = last ? all.length : Math.min(room(), all.length);
			byte[] raw = transact(last ? 0x82 : 0x02, null, headers, last ? END_OF_BODY : BODY, all, 0, n);
			headers = new byte[0];
			buffer.reset();
			buffer.write(all, n, all.length - n);
			int code = raw[0] & 0xFF;
			if (last ? code != OK && code != CREATED : code != CONTINUE) {
				throw new IOException("OBEX PUT failed: " + code);
			}
		}

		@Override
		public void write(int b) throws IOException {
			write(new byte[]{(byte) b}, 0, 1);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			if (closed) {
				throw new IOException("PUT already ended");
			}
			buffer.write(b, off, len);
			while (buffer.size() > room()) {
				send(false);
			}
		}

		@Override
		public void close() throws IOException {
			if (closed) {
				return;
			}
			closed = true;
			while (buffer.size() > room()) {
				send(false);
			}
			send(true);
		}

		@Override
		public InputStream e() throws IOException {
			throw new IOException("A PUT has no body to read");
		}

		@Override
		public OutputStream f() {
			return this;
		}

		@Override
		public void b() throws IOException {
			close();
		}
	}
}
