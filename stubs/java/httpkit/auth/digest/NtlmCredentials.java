/*
 * Stand-in for the digest/NTLM auth add-on's credentials: user name and password as okhttp-digest's
 * Credentials (so its basic and digest authenticators take them), plus the workstation and domain
 * that NTLM needs. Callers subclass it and answer each value when asked (com.fenbemex.http.HttpBase).
 */
package httpkit.auth.digest;

import com.burgstaller.okhttp.digest.Credentials;

public abstract class NtlmCredentials extends Credentials {

	public NtlmCredentials() {
		super("", "");
	}

	public abstract String getWorkstation();

	public abstract String getDomain();
}
