package com.fenbemex.http.oauth;

import com.fenbemex.http.oauth.core.ConnectionOptions;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import oauth.signpost.AbstractOAuthConsumer;
import oauth.signpost.exception.OAuthException;
import oauth.signpost.http.HttpRequest;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import okio.Buffer;

/**
 * OAuth 1.0a state of one account: consumer pair, token pair and extra parameters, and the
 * HMAC-SHA1 signing of okhttp requests and of plain URLs (done by signpost).
 */
public class OAuthSession {

	public static final class Secret {
		public String value;

		Secret(String value) {
			this.value = value;
		}
	}

	public final String consumerKey;
	private final String consumerSecret;
	public String token;
	public Secret tokenSecret = new Secret(null);
	/** Sent with every signed request, e.g. oauth_callback while asking for a request token. */
	public ConnectionOptions extras;

	public OAuthSession(String consumerKey, String consumerSecret) {
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
	}

	public final void setCredentials(String token, String secret) {
		this.token = token;
		this.tokenSecret = new Secret(secret);
	}

	/** The request with an OAuth Authorization header; toRequest() gives the okhttp request. */
	public final SignedRequest sign(Request request) throws IOException {
		try {
			return (SignedRequest) newSigner().sign(new SignedRequest(request));
		} catch (OAuthException e) {
			throw new IOException(e);
		}
	}

	/** The URL with the OAuth parameters in its query, signed as a GET request. */
	public final String signUrl(String url, String method) {
		try {
			return newSigner().sign(url);
		} catch (OAuthException e) {
			throw new IllegalStateException(e);
		}
	}

	private AbstractOAuthConsumer newSigner() {
		AbstractOAuthConsumer signer = new AbstractOAuthConsumer(consumerKey, consumerSecret) {
			@Override
			protected HttpRequest wrap(Object request) {
				return new SignedRequest((Request) request);
			}
		};
		signer.setTokenWithSecret(token, tokenSecret.value);
		if (extras != null) {
			signer.setAdditionalParameters(extras.toParameters());
		}
		return signer;
	}

	public static final class SignedRequest implements HttpRequest {
		private Request request;

		SignedRequest(Request request) {
			this.request = request;
		}

		public Object toRequest() {
			return request;
		}

		@Override
		public String getMethod() {
			return request.method();
		}

		@Override
		public String getRequestUrl() {
			return request.url().toString();
		}

		@Override
		public void setRequestUrl(String url) {
			request = request.newBuilder().url(url).build();
		}

		@Override
		public void setHeader(String name, String value) {
			request = request.newBuilder().header(name, value).build();
		}

		@Override
		public String getHeader(String name) {
			return request.header(name);
		}

		@Override
		public Map<String, String> getAllHeaders() {
			Map<String, String> all = new HashMap<>();
			for (String name : request.headers().names()) {
				all.put(name, request.header(name));
			}
			return all;
		}

		@Override
		public InputStream getMessagePayload() throws IOException {
			RequestBody body = request.body();
			if (body == null) {
				return null;
			}
			Buffer buffer = new Buffer();
			body.writeTo(buffer);
			return buffer.inputStream();
		}

		@Override
		public String getContentType() {
			RequestBody body = request.body();
			MediaType type = body != null ? body.contentType() : null;
			return type != null ? type.toString() : request.header("Content-Type");
		}

		@Override
		public Object unwrap() {
			return request;
		}
	}
}
