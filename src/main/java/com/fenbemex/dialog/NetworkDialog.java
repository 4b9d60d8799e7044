/*
 * Collects a server address, display name, credentials and free-form advanced settings, checks
 * them when OK is tapped, and hands the result to a ConnectionCallback. The constructor fills
 * every field from its arguments. In read-only mode the address is locked and the search link and
 * credential fields are hidden. The search link opens a ScannerDialog that runs subnet and
 * Bluetooth scanners; NetworkDialogScanListener writes the picked result straight into the
 * package-private fields. On OK, the typed address is parsed and rejected early with a toast on
 * bad input. Otherwise it is rebuilt as scheme plus host and made unique against
 * AppImpl.serverStore, and any path is moved into the advanced text as a "remote=" line.
 */
package com.fenbemex.dialog;

import app.util.AppUtils;
import app.util.DebugLog;
import app.util.PathUtils;
import app.util.Schemes;
import app.util.UriUtils;

import android.content.Context;
import android.graphics.Paint;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenbemex.AppImpl;
import com.fenbemex.provider.ArchiveResolver;
import com.fenbemex.provider.FileOperations;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.resources.Storages;
import com.fenbemex.resources.Theme;
import com.fenbemex.scanner.BluetoothScanner;
import com.fenbemex.scanner.SubnetScanner;
import com.fenbemex.test.R;

public final class NetworkDialog extends FormDialog implements View.OnClickListener {

	/**
	 * Receives the rebuilt address and the form values; onClick does not read the boolean it
	 * returns.
	 */
	public interface ConnectionCallback {
		boolean submit(Uri uri, String name, String user, String password, String advanced);
	}

	private Schemes.Scheme server;
	private Uri uri;
	private boolean readOnly;
	private boolean editMode;

	private TextView searchLocalView;
	EditText addressField;
	EditText displayNameField;
	private EditText usernameField;
	private EditText passwordField;
	EditText advancedField;
	private ConnectionCallback callback;
	/**
	 * Set when an OK tap starts validation and cleared on every rejected input so the user can tap
	 * again; it stays set once submit has run, because the dialog is then dismissed.
	 */
	private boolean submitting = false;

	public NetworkDialog(Context c, boolean editMode, Uri uri, Schemes.Scheme server, String name, String user, String password, String advanced, boolean readOnly,
			ConnectionCallback callback) {
		super(c, true, false);

		setContentView(R.layout.dialog_network);

		// The title is the scheme label when a scheme is given; otherwise it is "custom" for a new
		// entry (no uri) or "modify" when a uri is passed.
		if (server != null) {
			setTitleText(server.label);
		} else {
			setTitleRes(uri == null ? R.string.custom : R.string.modify);
		}

		int iconRes = server != null ? server.iconRes : 0;
		final ImageView icon = (ImageView) findViewById(R.id.dialog_icon);
		// With no scheme, iconRes is 0, so the icon is hidden and the title is realigned to fill
		// the header.
		if (iconRes > 0) {
			icon.setVisibility(View.VISIBLE);
			icon.setImageDrawable(Theme.getDrawable(iconRes, false));
		} else {
			icon.setVisibility(View.GONE);
			// When the close button sits in the header, the title hugs the start side (right in
			// RTL layouts); otherwise it is centred.
			if (Theme.dialogCloseInHeader) {
				((TextView) findViewById(R.id.dialog_title)).setGravity(Gravity.CENTER_VERTICAL | (ResourceHelper.isRtl ? Gravity.RIGHT : Gravity.LEFT));
			} else {
				((TextView) findViewById(R.id.dialog_title)).setGravity(Gravity.CENTER);
			}
		}

		this.server = server;
		this.callback = callback;
		this.uri = uri;
		this.editMode = editMode;
		this.readOnly = readOnly;

		searchLocalView = (TextView) findViewById(R.id.network_search_local);
		searchLocalView.setOnClickListener(this);
		searchLocalView.setTextColor(Theme.getColorOrBlack("TEXT_LINK"));
		searchLocalView.setText(ResourceHelper.getText(R.string.search_local) + " >>");
		searchLocalView.setPaintFlags(searchLocalView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

		addressField = (EditText) findViewById(R.id.network_server);
		addressField.setText(!editMode && server != null
				&& (server.id == 5 || server.id == 0 || server.id == 3 || server.id == 10 || server.id == 7)
						? server.toString() + "://" : (!editMode && readOnly && server != null && server.rootUri != null ? server.rootUri.toString() : (uri == null ? "" : uri.toString())));
		// Focus goes to the address when it is editable, and to the display name in read-only
		// mode, where the address field is disabled.
		if (!readOnly) {
			addressField.requestFocus();
		}
		addressField.setHint(ResourceHelper.getText(R.string.uri_address));
		addressField.setOnEditorActionListener(getEditorListener());
		if (readOnly) {
			addressField.setEnabled(false);
		}
		displayNameField = (EditText) findViewById(R.id.network_display_name);
		displayNameField.setText(name);
		// "(optional)" is appended to the hint only when adding an entry, not when editing one.
		displayNameField.setHint(ResourceHelper.getText(R.string.name_display) + (editMode ? "" : " (" + ResourceHelper.getText(R.string.optional) + ")"));
		displayNameField.setOnEditorActionListener(getEditorListener());
		if (readOnly) {
			displayNameField.requestFocus();
		}

		usernameField = (EditText) findViewById(R.id.network_username);
		usernameField.setText(user);
		usernameField.setHint(ResourceHelper.getText(R.string.username));

		passwordField = (EditText) findViewById(R.id.network_password);
		passwordField.setText(password);
		passwordField.setHint(ResourceHelper.getText(R.string.password));

		advancedField = (EditText) findViewById(R.id.network_advanced);
		advancedField.setText(advanced);
		advancedField.setHint(ResourceHelper.getText(R.string.advanced_settings));

		// The advanced field stays visible in read-only mode; only the search link and the
		// credentials are hidden.
		if (readOnly) {
			searchLocalView.setVisibility(View.GONE);
			usernameField.setVisibility(View.GONE);
			passwordField.setVisibility(View.GONE);
		}

		setOkTextRes(R.string.save);

	}

	@Override
	public boolean isShowBlocked() {
		// Returns the activity-wide flag that onVisibilityChanged keeps in step with this dialog's
		// visibility.
		return activity.networkDialogVisible;
	}

	@Override
	public void onVisibilityChanged(boolean visible) {
		activity.networkDialogVisible = visible;
	}

	@Override
	public void onClick(View v) {
		AppUtils.updateKeyboard(activity, addressField, false);
		if (v.getId() == R.id.network_search_local) {
			// The scheme string is passed to the scanner, or "smb" when no scheme was given.
			FormDialog scanDialog = new ScannerDialog(activity, ResourceHelper.getText(R.string.scan), ResourceHelper.getText(R.string.no_item), new Class[] { SubnetScanner.class, BluetoothScanner.class },
					new NetworkDialogScanListener(this), server != null ? server.toString() : "smb").setCancelVisible(false);
			scanDialog.setCanceledOnTouchOutside(true);
			scanDialog.show();
			// Returns without dismissing, so the form stays open for the scan result.
			return;
		}
		if (v.getId() == R.id.ok && !submitting) {
			submitting = true;
			Uri uri;
			String address = addressField.getText().toString().trim();
			if (address.endsWith("/")) {
				address = address.substring(0, address.length() - 1);
			}
			try {
				uri = UriUtils.parseUri(address);
				// An authority ending in ':' (a host followed by an empty port, such as "host:")
				// is rejected the same way as a parse failure, because any throwable goes to the
				// handler below.
				if (uri.getAuthority().endsWith(":")) {
					throw new Exception();
				}
			} catch (Throwable t) {
				submitting = false;
				DebugLog.logErrorTag("NetworkDialog", address);
				AppUtils.showToast(activity, R.string.uri_address);
				addressField.requestFocus();
				return;
			}
			String scheme = UriUtils.getSchemeName(uri);
			// An empty scheme and scheme id 53 are both refused.
			if (TextUtils.isEmpty(scheme) || Schemes.getSchemeId(uri) == 53) {
				submitting = false;
				AppUtils.showToast(activity, R.string.scheme_not_valid);
				return;
			}
			if ("file".equalsIgnoreCase(scheme)) {
				String path = AppUtils.normalizePath(address.substring(7));
				if (FileOperations.findInfo(path) != null) {
					submitting = false;
					AppUtils.showToast(activity, R.string.uri_address);
					addressField.requestFocus();
					return;
				} else {
					if (!editMode && AppImpl.serverStore.findItem(path, 14) != null) {
						submitting = false;
						AppUtils.showToast(activity, R.string.server_exists_prompt);
						return;
					}
				}
				// File entries ignore the display name, credentials and advanced fields; the label
				// comes from the last path segment.
				callback.submit(UriUtils.parseUri(path), AppUtils.normalizeLabel(PathUtils.getFileName(path)), "", "", "");
			} else {
				// The encoded authority can carry user info and a port as well as the host.
				String host = uri.getEncodedAuthority();
				if (TextUtils.isEmpty(host)) {
					submitting = false;
					AppUtils.showToast(activity, R.string.uri_address);
					addressField.requestFocus();
					return;
				}
				String path = uri.getEncodedPath();
				String user = usernameField.getText().toString().trim();
				// The password is not trimmed, so leading or trailing spaces are kept.
				String password = passwordField.getText().toString();
				String name = displayNameField.getText().toString().trim();
				String advanced = advancedField.getText().toString().trim();
				// The path is dropped from the address here and kept in the advanced text further
				// down.
				address = scheme.toLowerCase() + "://" + host;

				if (editMode) {
					// A read-only edit keeps the original uri instead of the rebuilt one.
					if (readOnly) {
						address = this.uri.toString();
					}
					// The duplicate check runs only when the authority changed, so saving an entry
					// with an unchanged authority is not reported as a duplicate of itself.
					if (!host.equals(this.uri.getAuthority())) {
						if (AppImpl.serverStore.findItem(Storages.toRootUri(address), 14) != null) {
							submitting = false;
							AppUtils.showToast(activity, R.string.server_exists_prompt);
							return;
						}
					}
				} else {
					// prefix a counter until the address is not taken yet
					int suffix = 1;
					while (AppImpl.serverStore.findItem(Storages.toRootUri(address), 14) != null) {
						address = scheme.toLowerCase() + "://" + (++suffix) + "@" + host;
					}
				}

				String base = ArchiveResolver.resolveNoCreate(address).getLinkToken(advanced);

				if (!TextUtils.isEmpty(path) && !"/".equals(path)) {
					// A non-root path goes first as a "remote=" line and the first existing
					// "remote=…" line is removed, e.g. path "/share" and base "remote=/old\nx=1\n"
					// give "remote=/share\nx=1\n".
					base = "remote=" + path + "\n" + base.replaceFirst("remote\\=([^@\\n]+)\n", "");
				}
				advanced = base;

				callback.submit(UriUtils.parseUri(address), name, user, password, advanced);
			}
		}
		// Reached after a submit, after a repeated OK tap while submitting is set, and for any
		// other clicked view.
		dismiss();
	}
}
