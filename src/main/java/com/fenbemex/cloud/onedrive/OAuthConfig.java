/*
 * Holds the OAuth settings that the classes in this package share. These are the authorize and
 * token endpoints, the desktop URI used as the redirect target, the requested scopes, and the
 * pattern used to parse updated_time values.
 */
package com.fenbemex.cloud.onedrive;

import android.net.Uri;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

abstract class OAuthConfig {
    protected static final Uri authorizeUri = Uri.parse("https://login.live.com/oauth20_authorize.srf");
    protected static final Uri desktopUri = Uri.parse("https://login.live.com/oauth20_desktop.srf");
    protected static final Uri tokenUri = Uri.parse("https://login.live.com/oauth20_token.srf");
    protected static final List<String> scopes = Arrays.asList("wl.signin", "wl.basic", "wl.offline_access", "wl.skydrive_update");
    protected static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.ENGLISH);
}
