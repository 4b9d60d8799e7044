/*
 * Downloads directly from a URL given as the path, with no login, form body or XML check, starting
 * at seekTo through a range header and returning the raw response.
 */
package com.fenbemex.h.idrivealt;

import com.fenbemex.http.HttpBase;
import com.fenbemex.http.HttpResponse2;

import java.nio.charset.Charset;

import okhttp3.Request;

public final class IDriveAltFileSystem extends HttpBase {

	public IDriveAltFileSystem(Charset charset, boolean eu) {
		super(charset, true, null, eu, null);
	}

	@Override
	public HttpResponse2 download(String path, long seekTo) {

		Request.Builder builder = newRequest(safeUri(path));
		builder.addHeader("Accept", anyContentType);
		setRange(builder, seekTo, 0L);

		// Failed statuses throw in throwIfFailed before the response reaches the caller.
		HttpResponse2 response = executeChecked(builder, false);
		throwIfFailed(response);

		return response;
	}

}
