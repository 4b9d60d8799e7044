package app.util;

import android.app.Activity;
import android.content.Context;

import com.fenbemex.dialog.AlertDialog;
import com.fenbemex.dialog.FormDialog;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.test.R;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Opens certificate and key store files: shows what a certificate file holds and loads key stores.
 */
public final class FileOpener {

	/**
	 * Told what happened in a dialog of this class; each method does nothing unless overridden.
	 */
	public interface Callback {
		default void onAction(String action, FormDialog dialog) {
		}

		default void onFileSelected(String path, FormDialog dialog) {
		}
	}

	/**
	 * Shows the certificates of a certificate file (DER or PEM, one or a chain). Viewing asks
	 * nothing of the callback, which may be null.
	 */
	public static void openFile(Activity activity, Callback callback, FileInfo file) {
		List<Certificate> certs = new ArrayList<>();
		InputStream in = null;
		try {
			in = file.openStream(0L);
			certs.addAll(CertificateFactory.getInstance("X.509").generateCertificates(in));
		} catch (Exception e) {
			DebugLog.logErrorTag("FileOpener", PathUtils.describeError(e));
		} finally {
			CommonUtils.closeQuietly(in);
		}
		// Key stores and key files hold no readable certificate without their password.
		if (certs.isEmpty()) {
			AppUtils.postToast(R.string.failed);
			return;
		}
		showCertificates(activity, certs, file.getName());
	}

	/**
	 * A dialog listing each certificate's subject, issuer, serial number, validity, algorithm and
	 * fingerprints.
	 */
	public static void showCertificates(Context context, List<Certificate> certs, String title) {
		StringBuilder sb = new StringBuilder();
		DateFormat dates = DateFormat.getDateTimeInstance();
		for (Certificate cert : certs) {
			if (sb.length() > 0) {
				sb.append("\n\n");
			}
			if (cert instanceof X509Certificate) {
				X509Certificate x = (X509Certificate) cert;
				sb.append("Subject: ").append(x.getSubjectX500Principal().getName()).append('\n');
				sb.append("Issuer: ").append(x.getIssuerX500Principal().getName()).append('\n');
				sb.append("Serial number: ").append(x.getSerialNumber().toString(16)).append('\n');
				sb.append("Valid from: ").append(dates.format(x.getNotBefore())).append('\n');
				sb.append("Valid until: ").append(dates.format(x.getNotAfter())).append('\n');
				sb.append("Signature algorithm: ").append(x.getSigAlgName()).append('\n');
			} else {
				sb.append("Type: ").append(cert.getType()).append('\n');
			}
			try {
				byte[] encoded = cert.getEncoded();
				sb.append("MD5: ").append(fingerprint("MD5", encoded)).append('\n');
				sb.append("SHA-1: ").append(fingerprint("SHA-1", encoded)).append('\n');
				sb.append("SHA-256: ").append(fingerprint("SHA-256", encoded));
			} catch (Exception e) {
				DebugLog.logErrorTag("FileOpener", PathUtils.describeError(e));
			}
		}
		new AlertDialog(context, title, sb.toString()).show();
	}

	/**
	 * A key store of the given type read from the stream; a null stream gives an empty one.
	 */
	public static KeyStore loadKeyStore(InputStream in, char[] password, String type)
			throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
		KeyStore store = KeyStore.getInstance(type);
		store.load(in, password);
		return store;
	}

	/**
	 * The digest as colon-separated upper-case hex, e.g. "AB:01:...".
	 */
	private static String fingerprint(String algorithm, byte[] data) throws Exception {
		byte[] digest = MessageDigest.getInstance(algorithm).digest(data);
		StringBuilder sb = new StringBuilder();
		for (byte b : digest) {
			if (sb.length() > 0) {
				sb.append(':');
			}
			sb.append(String.format("%02X", b & 0xff));
		}
		return sb.toString();
	}
}
