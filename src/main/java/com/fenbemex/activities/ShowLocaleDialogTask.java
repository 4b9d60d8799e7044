/*
 * Runs on the UI thread once the locale list is ready: it closes the waiting dialog and opens a
 * checklist of locales. Item taps go to PreferenceActivity$3 with the checked and unchecked icons,
 * Save goes to a StartWorkerClickListener and Cancel to a StopWorkerClickListener.
 */
package com.fenbemex.activities;

import android.graphics.drawable.Drawable;

import com.fenbemex.dialog.FormDialog;
import com.fenbemex.dialog.ListDialog;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.resources.Theme;
import com.fenbemex.test.R;

import java.util.List;

final class ShowLocaleDialogTask
        implements Runnable {
    private final PreferenceActivity activity;
    private final ListDialog dialog;
    private final List items;

    ShowLocaleDialogTask(PreferenceActivity activity, ListDialog dialog, List items) {
        this.activity = activity;
        this.dialog = dialog;
        this.items = items;
    }

    @Override
    public final void run() {
        final PreferenceActivity activity = this.activity;
        final ListDialog dialog = this.dialog;
        final List items = this.items;

        // The waiting dialog is dismissed before the new one is built, so only one of them is
        // visible.
        dialog.dismiss();
        final Drawable checked =
                Theme.getDrawable(R.drawable.btn_check_on, false);
        final Drawable unChecked =
                Theme.getDrawable(R.drawable.btn_check_off, false);
        ListDialog listDialog = new ListDialog(activity,
                ResourceHelper.getText(R.string.settings_localization), null);
        ListDialog localeDialog = listDialog.setList(
                items,
                new PreferenceActivity$3(
                        activity,
                        items,
                        checked,
                        unChecked),
                false);
        localeDialog.dismissOnItemClick = false;
        // The Save handler gets the dialog and the same items list the item handler toggles, so it
        // sees the current checks.
        localeDialog.okListener = new StartWorkerClickListener(activity, listDialog, items);
        localeDialog.cancelListener = new StopWorkerClickListener(activity);
        FormDialog formDialog = localeDialog.setOkTextRes(R.string.save);
        // dismissOnOk is off and outside touches do not cancel, so the list stays open after Save
        // until a listener closes it or Cancel is pressed.
        formDialog.dismissOnOk = false;
        formDialog.setCanceledOnTouchOutside(false);
        formDialog.setCancelTextRes(R.string.cancel).showForced();
    }
}
