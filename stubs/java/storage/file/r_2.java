/*
 * Stand-in for the SMB 1 library's login (jcifs.smb.NtlmPasswordAuthentication); hands on to
 * jcifs 1.3.
 */
package storage.file;

import jcifs.smb.NtlmPasswordAuthentication;

public final class r_2 {
	/** The anonymous login. */
	public static final r_2 e = new r_2(NtlmPasswordAuthentication.ANONYMOUS);

	public final NtlmPasswordAuthentication auth;
	/** The domain of the login. */
	public final String i;

	private r_2(NtlmPasswordAuthentication auth) {
		this.auth = auth;
		this.i = auth.getDomain();
	}

	public r_2(String domain, String username, String password) {
		this(new NtlmPasswordAuthentication(domain, username, password));
	}
}
