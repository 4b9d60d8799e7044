/*
 * Stand-in for the digest/NTLM auth add-on's NTLM authenticator (okhttp-digest has basic and digest
 * only). An okhttp Authenticator that answers an "NTLM" challenge with a type 1 message and an
 * "NTLM <type 2>" challenge with the type 3 message; the messages are made by Apache HttpClient's
 * NTLM engine (NTLMScheme). Used by com.fenbemex.http.HttpBase through okhttp-digest's
 * DispatchingAuthenticator.
 */
package httpkit.auth.ntlm;

import httpkit.auth.digest.NtlmCredentials;

import java.io.IOException;

import okhttp3.Authenticator;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.MalformedChallengeException;
import org.apache.http.auth.NTCredentials;
import org.apache.http.impl.auth.NTLMScheme;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpRequest;

public class NTLMSchemeFactory implements Authenticator {

	private final NtlmCredentials credentials;

	public NTLMSchemeFactory(NtlmCredentials credentials) {
		this.credentials = credentials;
	}

	@Override
	public Request authenticate(Route route, Response response) throws IOException {
		boolean proxy = response.code() == 407;
		String challengeHeader = proxy ? "Proxy-Authenticate" : "WWW-Authenticate";
		String authHeader = proxy ? "Proxy-Authorization" : "Authorization";
		String challenge = null;
		for (String value : response.headers(challengeHeader)) {
			String v = value.trim();
			if (v.regionMatches(true, 0, "NTLM", 0, 4) && (v.length() == 4 || v.charAt(4) == ' ')) {
				challenge = v.substring(4).trim();
				break;
			}
		}
		if (challenge == null) {
			return null;
		}
		Request request = response.request();
		String sent = request.header(authHeader);
		boolean sentNtlm = sent != null && sent.regionMatches(true, 0, "NTLM", 0, 4);
		// A bare challenge after our own NTLM answer means the server refused it.
		if (challenge.isEmpty() && sentNtlm) {
			return null;
		}
		// A type 2 challenge is only answered when our last message was a type 1 ("NTLMSSP\0", 1).
		if (!challenge.isEmpty() && !(sentNtlm && sent.substring(4).trim().startsWith("TlRMTVNTUAAB"))) {
			return null;
		}
		NTCredentials nt = new NTCredentials(credentials.getUserName(), credentials.getPassword(), credentials.getWorkstation(), credentials.getDomain());
		NTLMScheme scheme = new NTLMScheme();
		BasicHttpRequest httpRequest = new BasicHttpRequest(request.method(), request.url().toString());
		try {
			scheme.processChallenge(new BasicHeader(challengeHeader, "NTLM"));
			String message = scheme.authenticate(nt, httpRequest).getValue();
			if (!challenge.isEmpty()) {
				// The scheme keeps the handshake's state: after its type 1 message it takes the
				// server's type 2 and makes the type 3 answer from it.
				scheme.processChallenge(new BasicHeader(challengeHeader, "NTLM " + challenge));
				message = scheme.authenticate(nt, httpRequest).getValue();
			}
			return request.newBuilder().header(authHeader, message).build();
		} catch (MalformedChallengeException | AuthenticationException e) {
			throw new IOException(e);
		}
	}
}
