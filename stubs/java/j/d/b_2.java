// Stand-in for the OBEX ClientSession interface of BlueCove's javax.obex (named j.d.b_2 in this
// code); the response codes are OBEX's, e.g. 160 (0xA0) for success.
package j.d;

import java.io.IOException;

public interface b_2 {
	/** A new, empty header set for a request. */
	c_2 d();

	/** CONNECT; the reply's headers and code. */
	c_2 a(c_2 headers) throws IOException;

	/** SETPATH into the NAME header's folder, or up one level with backup; create allows a new folder. */
	c_2 a(c_2 headers, boolean backup, boolean create) throws IOException;

	/** GET; the body is read from the operation's input stream. */
	d_2 c(c_2 headers) throws IOException;

	/** PUT; the body is written to the operation's output stream, and sent when it is closed. */
	d_2 d(c_2 headers) throws IOException;

	/** DELETE of the NAME header's object. */
	c_2 e(c_2 headers) throws IOException;

	/** DISCONNECT. */
	c_2 b(c_2 headers) throws IOException;

	/** Closes the link. */
	void b() throws IOException;

	/** The connection id sent with each request, or -1 when there is none. */
	long e();

	void a(long connectionId);
}
