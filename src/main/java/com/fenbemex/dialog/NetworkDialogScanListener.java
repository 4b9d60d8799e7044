package com.fenbemex.dialog;

import app.util.AppUtils;

final class NetworkDialogScanListener implements ScannerDialog.ScanListener {

	final NetworkDialog dialog;

	NetworkDialogScanListener(NetworkDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onScanFinished(ScannerDialog sd) {
	}

	@Override
	public void onScanError(ScannerDialog sd, String s) {
	}

	@Override
	public void onResultFound(ScannerDialog sd, ListItem li, int i) {
		dialog.addressField.setText(li.getDescription());
		dialog.displayNameField.setText(li.getLabel());

		if (li.getDescription().toString().startsWith("smb://")) {
			Object mac = li.getData(0);
			Object wol = li.getData(1);
			// If either data item is missing, the advanced text is left unchanged.
			if (mac != null && wol != null) {
				String adv = "mac=" + mac.toString() + "\n";
				adv += "wol=" + wol.toString() + "\n";
				String[] parts = AppUtils.splitString(dialog.advancedField.getText().toString(), '\n');
				for (String part : parts) {
					// Old mac, wol, free and total lines are dropped so they are not repeated;
					// e.g. "mac=a\nuser=x" with new values m and w becomes
					// "mac=m\nwol=w\nuser=x\n".
					if (!part.startsWith("mac=") && !part.startsWith("wol=") && !part.startsWith("free=") && !part.startsWith("total=")) {
						adv += part + "\n";
					}
				}
				dialog.advancedField.setText(adv);
			}
		}
	}

}
