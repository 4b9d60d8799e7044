/*
 * Runnable that looks up the item's profile of kind 14. It opens a form dialog prefilled with the
 * profile's name, whose OK listener receives the profile, the item and the dialog.
 */
package com.fenbemex;

import android.text.InputType;

import com.fenbemex.dialog.AlertDialog;
import com.fenbemex.dialog.FormDialog;
import com.fenbemex.dialog.ListItem;
import com.fenbemex.test.R;
import com.fenbemex.resources.ResourceHelper;

/**
 * Opens the dialog to change the display name of a drawer item. Items with
 * a second value are handed to {@code editNetworkStorage} instead.
 */
final class ModifyNameTask implements Runnable {
    private final NavigationHub host;
    private final ListItem item;

    ModifyNameTask(NavigationHub host, ListItem item) {
        this.host = host;
        this.item = item;
    }

    @Override
    public final void run() {
        if (item.getData(1) != null) {
            host.editNetworkStorage(item);
            return;
        }
        // The branch above already returned when there is a second value, so here the label always
        // comes from data(0).
        String label = (String)(item.getData(1) != null ? item.getData(1) : item.getData(0));
        UriRecord profile = AppImpl.serverStore.getProfile(label, 14);
        boolean folder = profile.isFolder();
        String title = ResourceHelper.getText(R.string.modify);
        // Folders get no message. Other entries show the path title of their URI on a new line.
        String message = folder ? null : "\n" + NavigationHub.getPathTitle(profile.uri.toString(), false);
        FormDialog dialog = new AlertDialog(host.activity, title, message);
        String name = profile.getName();
        // Passes 0 and name.length(), a range that covers the whole prefilled name.
        dialog.addTextInputWithWrap(R.string.name_display,
                ResourceHelper.getText(R.string.name_display),
                true, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, name, null, null, 0, name.length(), true, true, null);
        dialog.okListener = new RenameDisplayClickListener(host, profile, item, dialog);
        // OK does not close the dialog here. RenameDisplayClickListener receives the dialog
        // itself.
        dialog.dismissOnOk = false;
        dialog.show();
    }
}
