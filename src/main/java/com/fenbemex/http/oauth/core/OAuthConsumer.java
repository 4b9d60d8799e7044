package com.fenbemex.http.oauth.core;

import com.fenbemex.http.oauth.OAuthSession;

/** A session that starts from the consumer key and secret alone. */
public final class OAuthConsumer extends OAuthSession {

	public OAuthConsumer(String consumerKey, String consumerSecret) {
		super(consumerKey, consumerSecret);
	}
}
