/*
 * Offers a list of ways to send a log item: two paste services, open with, and share. Each label
 * is built from a localized prefix.
 */
package com.fenbemex;

import com.fenbemex.dialog.ListDialog;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.test.R;

/**
 * Shows the options for sending a log file
 */
final class SendLogTask implements Runnable {
    private final NavigationHub browser;
    private final FileInfo item;

    SendLogTask(NavigationHub browser, FileInfo item) {
        this.browser = browser;
        this.item = item;
    }

    @Override
    public final void run() {
        String sendTo = ResourceHelper.getText(R.string.send_to);
        String openWith = ResourceHelper.getText(R.string.open_with);
        String share = ResourceHelper.getText(R.string.share);
        
        String[] options = {sendTo + " HasteBin", sendTo + " PasteBin", openWith + "\u2026", share + "\u2026"};
        
        ListDialog dialog = new ListDialog(browser.activity, ResourceHelper.getText(R.string.send_log), null);
        // A tap does not close the dialog by itself. The NavigationHub$7 listener gets the dialog
        // and the item, and the OK button is hidden.
        dialog.dismissOnItemClick = false;
        dialog.setArrayItems(options, new NavigationHub$7(browser, dialog, item)).setOkVisible(false).show();
    }
}
