package com.fenbemex.test;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.IOException;
import java.io.InputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * The host's side of an installed app: on a device every installed package carries its signing
 * certificate, while Robolectric's parsed manifest has none. This gives the app's package one
 * placeholder certificate (host-cert.der, self-signed here, not the maker's), so the app's signature checks run and report a
 * foreign signature. Registered for all tests in robolectric.properties.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class SignedPackageShadow extends ShadowApplicationPackageManager {

	@Implementation
	@Override
	protected PackageInfo getPackageInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
		PackageInfo info = super.getPackageInfo(packageName, flags);
		if ((flags & PackageManager.GET_SIGNATURES) != 0 && info.signatures == null && "com.fenbemex.test".equals(packageName)) {
			try (InputStream in = SignedPackageShadow.class.getResourceAsStream("/host-cert.der")) {
				info.signatures = new Signature[] { new Signature(in.readAllBytes()) };
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		return info;
	}
}
