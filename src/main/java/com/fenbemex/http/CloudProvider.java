/*
 * Declares what a cloud storage backend offers. It can turn an authorization code and state into
 * Credentials, or log in with a user name, password and SMS code. It exposes refresh and auth
 * tokens and the account name, and reports its callback URL, whether it is read-only and whether a
 * URL is cached.
 */
package com.fenbemex.http;

import errors.AuthException;
import errors.AuthException2;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;

public interface CloudProvider {

	/**
	 * Receives the Credentials that an authentication flow produces.
	 */
	interface AuthListener {
		void onResult(Credentials credentials);
	}

	Credentials authenticate(String code, String state) throws Exception;

	/**
	 * Failures surface only as the declared checked exceptions; nothing is returned.
	 */
	void login(String userName, String password, String smsCode) throws AuthException, AuthException2, UnsupportedEncodingException,
			InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException;

	String getRefreshToken();

	public boolean isCached(String url);

	public String getAuthToken() throws Exception;

	public String getAccountName();

	public boolean isReadOnly();

	public String getCallbackUrl();

}
