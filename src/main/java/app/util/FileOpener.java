package app.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.apksig.ApkSigner;
import com.fenbemex.ProgressDialogHelper;
import com.fenbemex.dialog.AlertDialog;
import com.fenbemex.dialog.FormDialog;
import com.fenbemex.dialog.ListDialog;
import com.fenbemex.dialog.ListItem;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.streams.KeyStoreCopier;
import com.fenbemex.test.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Opens certificate and key store files: shows what a certificate file holds; a key store's dialog signs APKs, jars
 * and zips with one of its keys (apksig) or converts the store to another type (KeyStoreCopier).
 */
public final class FileOpener {
	private static final int PASSWORD = android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD;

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
	 * The key-store dialog of a .jks, .bks, .pkcs12 or .uber file: the store's password, the key's (empty: the
	 * store's), the alias (its button lists the store's aliases once the password opens it), the files to sign
	 * (the APKs, jars and zips among files), the signature schemes; OK signs, a type's button converts the store.
	 * The callback is told when a job is done.
	 */
	public static void openKeyStore(Activity activity, FileInfo store, List<FileInfo> files, Callback callback) {
		String type = store.extension.toUpperCase();
		AlertDialog dialog = new AlertDialog(activity, store.getName(), null);
		dialog.addEditText(R.string.enter_pass, ResourceHelper.getText(R.string.enter_pass), "", true).setInputType(PASSWORD);
		dialog.addEditText(R.string.enter_key_pass, ResourceHelper.getText(R.string.enter_key_pass), "", true).setInputType(PASSWORD);
		dialog.addEditText(R.string.alias, ResourceHelper.getText(R.string.alias), "", true);
		dialog.addButtonText(R.string.aliases, ResourceHelper.getText(R.string.aliases), new OptionClickListener(activity, dialog));
		// The store and the callback ride on the password field, for the dialog's listeners.
		dialog.findViewById(R.string.enter_pass).setTag(new Object[] { store, callback });
		// The files checked here are the ones signed.
		Set<FileInfo> selected = new LinkedHashSet<FileInfo>();
		for (FileInfo file : files) {
			if (",apk,jar,zip,".contains("," + String.valueOf(file.extension).toLowerCase() + ",")) {
				dialog.addCheckBox(0, file.getName(), false, (box, checked) -> {
					if (checked) {
						selected.add(file);
					} else {
						selected.remove(file);
					}
				});
			}
		}
		// The schemes (v1 is the JAR signature) and Replace, which signs the files in place.
		List<android.widget.CheckBox> options = new ArrayList<android.widget.CheckBox>();
		Runnable bind = () -> dialog.okListener = new ActionClickListener(activity, selected, type, dialog, store.getName(),
				args -> !selected.isEmpty(), options.get(0).isChecked(), options.get(1).isChecked(), options.get(2).isChecked(),
				options.get(3).isChecked());
		for (String option : new String[] { "v1 (JAR)", "v2", "v3", ResourceHelper.getText(R.string.replace) }) {
			options.add(dialog.addCheckBox(0, option, options.size() < 2, (box, checked) -> bind.run()));
		}
		bind.run();
		for (String target : AppUtils.splitString(MimeTypes.getKeystoreExtensions().replace("," + store.extension.toLowerCase(), ""), ',')) {
			if (target.length() > 0) {
				dialog.addButtonText(0, ResourceHelper.getText(R.string.convert) + " " + target.toUpperCase(),
						view -> ProgressDialogHelper.showProgressDialog(activity, new BackgroundTask(store.getName(), 1,
								AppUtils.joinPath(AppUtils.getParentPath(store.path), AppUtils.stripExtension(store.getName()) + "." + target),
								"", 0, Collections.emptyList(), store, textOf(dialog, R.string.enter_pass), keyPass(dialog),
								target.toUpperCase(), activity, callback, dialog)));
			}
		}
		dialog.dismissOnOk = false;
		dialog.setOkTextRes(R.string.sign).show();
	}

	private static char[] textOf(FormDialog dialog, int field) {
		return ((TextView) dialog.findViewById(field)).getText().toString().toCharArray();
	}

	private static char[] keyPass(FormDialog dialog) {
		char[] key = textOf(dialog, R.string.enter_key_pass);
		return key.length > 0 ? key : textOf(dialog, R.string.enter_pass);
	}

	/**
	 * The aliases button: the password typed opens the store (a wrong one is refused), and its aliases are listed.
	 */
	static void open(Context context, FormDialog option) {
		FileInfo store = (FileInfo) ((Object[]) option.findViewById(R.string.enter_pass).getTag())[0];
		char[] password = textOf(option, R.string.enter_pass);
		Map<String, String> aliases = new TreeMap<String, String>();
		try (InputStream in = store.openStream(0L)) {
			KeyStore keys = loadKeyStore(in, password, store.extension.toUpperCase());
			for (String alias : Collections.list(keys.aliases())) {
				Certificate cert = keys.getCertificate(alias);
				aliases.put(alias, cert instanceof X509Certificate ? ((X509Certificate) cert).getSubjectX500Principal().getName() : cert.getType());
			}
		} catch (Exception e) {
			DebugLog.logErrorTag("FileOpener", PathUtils.describeError(e));
			AppUtils.showToast(context, e.getCause() instanceof UnrecoverableKeyException ? R.string.wrong_key : R.string.failed);
			return;
		}
		View aliasField = option.findViewById(R.string.alias);
		new MenuClickListener((Activity) context, aliases, store, password, ((TextView) aliasField).getText().toString()).onClick(aliasField);
	}

	/**
	 * The store's aliases, each with its certificate's subject; the one named is checked. A pick goes into the alias
	 * field, the view given.
	 */
	static void openAction(Activity activity, Map<String, String> aliases, FileInfo store, char[] password, String name, View view) {
		List<ListItem> items = new ArrayList<ListItem>();
		for (Map.Entry<String, String> alias : aliases.entrySet()) {
			ListItem item = new ListItem(0, null, alias.getKey(), alias.getValue());
			item.checked = alias.getKey().equals(name);
			items.add(item);
		}
		ListDialog dialog = new ListDialog(activity, ResourceHelper.getText(R.string.aliases), items.isEmpty() ? ResourceHelper.getText(R.string.no_item) : null);
		dialog.setList(items, new ListDialog.ItemListener() {
			@Override
			public void onItemClicked(View v, int position) {
				new SelectionClickListener(view, store, password, items.get(position).getLabel().toString(), aliases, activity).onClick(v);
			}
		}, false);
		// Shown over the key-store dialog, which holds other dialogs back.
		dialog.showForced();
	}

	static void open(View view, FileInfo store, char[] password, String name, Map<String, String> aliases, Activity activity) {
		((TextView) view).setText(name);
	}

	/**
	 * Sign (OK): the files checked are signed with the schemes given by the key of the alias (empty: the store's
	 * first key); with none checked nothing starts.
	 */
	static void openAction(Activity activity, Set<FileInfo> selected, String type, FormDialog option, String name, SettingKeys.ArgsPredicate action,
			boolean v1, boolean v2, boolean v3, boolean replace, View view) {
		if (!action.accept(selected)) {
			AppUtils.showToast(activity, R.string.no_item);
			return;
		}
		Object[] args = (Object[]) option.findViewById(R.string.enter_pass).getTag();
		FileInfo store = (FileInfo) args[0];
		int schemes = (v1 ? 1 : 0) | (v2 ? 2 : 0) | (v3 ? 4 : 0) | (replace ? 8 : 0);
		ProgressDialogHelper.showProgressDialog(activity, new BackgroundTask(name, 0, AppUtils.getParentPath(store.path),
				((TextView) option.findViewById(R.string.alias)).getText().toString(), schemes, new ArrayList<FileInfo>(selected), store,
				textOf(option, R.string.enter_pass), keyPass(option), type, activity, (Callback) args[1], option));
	}

	/**
	 * The job, off the UI: mode 0 signs the files (kind: 1 v1, 2 v2, 4 v3, 8 in place, else NAME_signed.EXT in path)
	 * with the key of alias label in the store (type tag); mode 1 converts the store to the type tag, written to path.
	 * A wrong password ends it with its message; done, the dialog closes and the callback is told.
	 */
	static void open(String title, int mode, String path, String label, int kind, List<FileInfo> files, FileInfo store, char[] storePass,
			char[] keyPass, String type, Activity activity, Callback callback, FormDialog option) {
		int message = R.string.done;
		try {
			if (mode == 1) {
				KeyStoreCopier.copyKeyStore(store.openStream(0L), new FileOutputStream(path), store.extension.toUpperCase(), type,
						new String(storePass), new String(keyPass));
			} else {
				KeyStore keys;
				try (InputStream in = store.openStream(0L)) {
					keys = loadKeyStore(in, storePass, type);
				}
				String alias = label;
				for (String each : Collections.list(keys.aliases())) {
					if (alias.isEmpty() && keys.isKeyEntry(each)) {
						alias = each;
					}
				}
				PrivateKey key = (PrivateKey) keys.getKey(alias, keyPass);
				List<X509Certificate> chain = new ArrayList<X509Certificate>();
				for (Certificate cert : keys.getCertificateChain(alias)) {
					chain.add((X509Certificate) cert);
				}
				for (FileInfo file : files) {
					File in = new File(file.path);
					File out = new File(path, (kind & 8) != 0 ? in.getName() + ".tmp" : AppUtils.stripExtension(in.getName()) + "_signed." + file.extension);
					ApkSigner.Builder signer = new ApkSigner.Builder(Collections.singletonList(new ApkSigner.SignerConfig.Builder(alias, key, chain).build()))
							.setInputApk(in).setOutputApk(out).setV1SigningEnabled((kind & 1) != 0).setV2SigningEnabled((kind & 2) != 0)
							.setV3SigningEnabled((kind & 4) != 0).setV4SigningEnabled(false);
					if (!"apk".equalsIgnoreCase(file.extension)) {
						// A jar or a zip has no manifest to tell the lowest Android version.
						signer.setMinSdkVersion(24);
					}
					signer.build().sign();
					if ((kind & 8) != 0 && !out.renameTo(in)) {
						throw new IOException("rename " + out);
					}
				}
			}
		} catch (Exception e) {
			DebugLog.logErrorTag("FileOpener", PathUtils.describeError(e));
			message = e instanceof UnrecoverableKeyException || e.getCause() instanceof UnrecoverableKeyException ? R.string.wrong_key : R.string.failed;
		}
		AppUtils.postToast(message);
		if (message == R.string.done) {
			activity.runOnUiThread(() -> {
				option.dismiss();
				callback.onAction(title, option);
			});
		}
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
