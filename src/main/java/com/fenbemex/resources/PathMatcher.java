package com.fenbemex.resources;

import app.util.AppUtils;

/**
 * Whether two paths name the same folder, whatever repeated or trailing slashes they carry.
 */
public final class PathMatcher {

	private PathMatcher() {
	}

	public static boolean matches(String shown, String path) {
		if (shown == null || path == null) {
			return false;
		}
		return AppUtils.normalizePath(shown).equals(AppUtils.normalizePath(path));
	}
}
