// Stand-in for the OBEX Operation interface of BlueCove's javax.obex (named j.d.d_2 in this code).
package j.d;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface d_2 {
	/** The body of a GET. */
	InputStream e() throws IOException;

	/** The body of a PUT; closing it ends the operation. */
	OutputStream f() throws IOException;

	/** Ends the operation. */
	void b() throws IOException;
}
