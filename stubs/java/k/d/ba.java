/*
 * Stand-in for the SMB 1 library's error (jcifs.smb.SmbException) where the app raises one itself.
 */
package k.d;

/** Unchecked, as the app's code treats the library's file calls; jcifs' own SmbException comes wrapped in it. */
public class ba extends RuntimeException {
	public ba(String message) {
		super(message);
	}

	ba(Exception cause) {
		super(cause.getMessage(), cause);
	}
}
