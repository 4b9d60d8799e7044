package com.fenbemex.http.oauth.core;

import oauth.signpost.http.HttpParameters;

/**
 * OAuth parameters: extra ones sent with a signed request (such as oauth_callback), or the
 * form-encoded fields of a token reply.
 */
public final class ConnectionOptions {

	final HttpParameters params;

	public ConnectionOptions() {
		this(new HttpParameters());
	}

	ConnectionOptions(HttpParameters params) {
		this.params = params;
	}

	public void put(String key, String value, boolean percentEncode) {
		params.put(key, value, percentEncode);
	}

	/** The first value of the key, decoded; null when absent. */
	public String get(String key) {
		return params.getFirst(key, true);
	}

	public HttpParameters toParameters() {
		return params;
	}

	public static ConnectionOptions of(HttpParameters params) {
		return new ConnectionOptions(params);
	}
}
