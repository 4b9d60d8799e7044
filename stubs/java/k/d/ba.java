/*
 * Stand-in for the SMB 1 library's error (jcifs.smb.SmbException) where the app raises one itself.
 */
package k.d;

import java.io.IOException;

public class ba extends IOException {
	public ba(String message) {
		super(message);
	}
}
