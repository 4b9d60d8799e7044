package com.fenbemex;

import com.fenbemex.dialog.ListItem;
import com.fenbemex.dialog.ScannerDialog;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.test.R;

/**
 * Listens to a scan whose results need no handling, showing only the finished message or the error
 * text in the dialog.
 */
final class NavigationHub$24 implements ScannerDialog.ScanListener {
    final NavigationHub hub;

    NavigationHub$24(NavigationHub hub2) {
        this.hub = hub2;
    }

    @Override
    public void onResultFound(ScannerDialog dialog, ListItem listItem, int i) {
    }

    @Override
    public void onScanFinished(ScannerDialog dialog) {
        dialog.showMessage(ResourceHelper.getText(R.string.operation_finished));
    }

    @Override
    public void onScanError(ScannerDialog dialog, String message) {
        dialog.showMessage(message);
    }
}
