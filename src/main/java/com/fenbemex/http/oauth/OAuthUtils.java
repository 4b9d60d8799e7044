package com.fenbemex.http.oauth;

import com.fenbemex.http.oauth.core.ConnectionOptions;

import java.io.IOException;
import java.io.InputStream;

import oauth.signpost.OAuth;
import oauth.signpost.http.HttpParameters;

public final class OAuthUtils {

	/** The URL with name=value added to its query, e.g. the authorize URL with its oauth_token. */
	public static String extractToken(String url, String name, String value) {
		return OAuth.addQueryParameters(url, name, value);
	}

	/** The fields of a form-encoded reply body; none for a missing body. */
	public static ConnectionOptions parseResponse(InputStream body) throws IOException {
		return ConnectionOptions.of(body != null ? OAuth.decodeForm(body) : new HttpParameters());
	}
}
