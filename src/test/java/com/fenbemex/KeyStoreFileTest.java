package com.fenbemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import com.fenbemex.activities.BrowseActivity;
import com.fenbemex.resources.Storages;
import com.fenbemex.test.FreshProcess;
import com.fenbemex.test.R;
import com.fenbemex.test.Screen;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A key store in storage: a tap opens its dialog, which signs a zip with the store's key and converts the store. */
@RunWith(RobolectricTestRunner.class)
public class KeyStoreFileTest {

	@Test
	public void theKeyStoreSignsAZipAndConvertsToPkcs12() throws Exception {
		FreshProcess.start();
		File root = new File(Storages.getExternalStoragePath());
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "mykey", "-keyalg", "RSA",
				"-dname", "CN=Test", "-keystore", new File(root, "keys.jks").getPath(), "-storetype", "JKS", "-storepass", "storepw",
				"-keypass", "keypw1").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(root, "data.zip")))) {
			zip.putNextEntry(new ZipEntry("note.txt"));
			zip.write("signed".getBytes());
		}
		BrowseActivity activity = Robolectric.buildActivity(BrowseActivity.class).setup().get();
		FreshProcess.settle(15);
		Screen.tap(activity.getActiveGrid().getChildAt(Screen.names(activity).indexOf("keys.jks")), false);
		Dialog dialog = ShadowDialog.getLatestDialog();

		// A wrong store password opens no alias list.
		Screen.type("Password", "wrong");
		Screen.tap("Aliases");
		assertEquals("Wrong key", ShadowToast.getTextOfLatestToast());
		Screen.type("wrong", "storepw");
		Screen.type("Key passphrase", "keypw1");
		Screen.tap("Aliases");
		Screen.tap("mykey");
		assertEquals("mykey", ((EditText) dialog.findViewById(R.string.alias)).getText().toString());

		Screen.tap("data.zip");
		dialog.findViewById(R.id.ok).performClick();
		FreshProcess.settleUntil(() -> "Done".equals(ShadowToast.getTextOfLatestToast()));
		try (JarFile signed = new JarFile(new File(root, "data_signed.zip"), true)) {
			JarEntry note = signed.getJarEntry("note.txt");
			signed.getInputStream(note).readAllBytes();
			assertNotNull(note.getCodeSigners());
		}
		// The folder is read again: the signed copy is listed.
		FreshProcess.settleUntil(() -> Screen.names(activity).contains("data_signed.zip"));
		assertTrue(Screen.names(activity).contains("data_signed.zip"));
		FreshProcess.settle(5);

		Screen.tap(activity.getActiveGrid().getChildAt(Screen.names(activity).indexOf("keys.jks")), false);
		Screen.type("Password", "storepw");
		Screen.type("Key passphrase", "keypw1");
		ShadowToast.reset();
		// Below the fold of the test's small screen: clicked, not tapped.
		Screen.find("Convert PKCS12").performClick();
		FreshProcess.settleUntil(() -> "Done".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Done", ShadowToast.getTextOfLatestToast());
		KeyStore converted = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(new File(root, "keys.pkcs12"))) {
			converted.load(in, "storepw".toCharArray());
		}
		assertTrue(converted.isKeyEntry("mykey"));
	}

	@Test
	public void aStoreWithATrustedCertificateConvertsToPkcs12() throws Exception {
		FreshProcess.start();
		File root = new File(Storages.getExternalStoragePath());
		String store = new File(root, "keys.jks").getPath();
		File cert = File.createTempFile("peer", ".cer");
		String keytool = System.getProperty("java.home") + "/bin/keytool";
		assertEquals(0, new ProcessBuilder(keytool, "-genkeypair", "-alias", "mykey", "-keyalg", "RSA", "-dname", "CN=Test", "-keystore", store,
				"-storetype", "JKS", "-storepass", "storepw", "-keypass", "keypw1").inheritIO().start().waitFor());
		// A second alias holding only a trusted certificate, as a store that trusts a peer has.
		assertEquals(0, new ProcessBuilder(keytool, "-exportcert", "-alias", "mykey", "-file", cert.getPath(), "-keystore", store,
				"-storepass", "storepw").inheritIO().start().waitFor());
		assertEquals(0, new ProcessBuilder(keytool, "-importcert", "-noprompt", "-alias", "peer", "-file", cert.getPath(), "-keystore", store,
				"-storepass", "storepw").inheritIO().start().waitFor());
		BrowseActivity activity = Robolectric.buildActivity(BrowseActivity.class).setup().get();
		FreshProcess.settle(15);

		Screen.tap(activity.getActiveGrid().getChildAt(Screen.names(activity).indexOf("keys.jks")), false);
		Screen.type("Password", "storepw");
		Screen.type("Key passphrase", "keypw1");
		ShadowToast.reset();
		Screen.find("Convert PKCS12").performClick();
		FreshProcess.settleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Done", ShadowToast.getTextOfLatestToast());
		KeyStore converted = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(new File(root, "keys.pkcs12"))) {
			converted.load(in, "storepw".toCharArray());
		}
		assertTrue(converted.isKeyEntry("mykey"));
	}
}
