/*
 * Stand-in for the SMB 1 library's logon failure (jcifs.smb.SmbAuthException). jcifs throws its
 * own type, whose "Logon failure" message the callers also check.
 */
package k.d;

public class u_2 extends ba {
	public u_2(String message) {
		super(message);
	}
}
