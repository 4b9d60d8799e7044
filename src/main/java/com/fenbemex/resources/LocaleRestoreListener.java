/*
 * On dialog dismiss, puts back the locale captured at construction through
 * ResourceHelper.swapAppLocale. It then finishes the activity via IntentHelper.finishIfFileManager
 * only while the shared flag is still true.
 */
package com.fenbemex.resources;

import android.app.Activity;
import android.content.DialogInterface;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

final class LocaleRestoreListener implements DialogInterface.OnDismissListener {
    private final Locale locale;
    private final AtomicBoolean finished;
    private final Activity activity;
    private final boolean refresh;

    LocaleRestoreListener(Locale locale, AtomicBoolean finished, Activity activity, boolean refresh) {
        super();
        this.locale = locale;
        this.finished = finished;
        this.activity = activity;
        this.refresh = refresh;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        // The locale is restored on every dismiss, before and apart from the flag check, so a
        // click that clears the flag still gets the original locale back.
        ResourceHelper.swapAppLocale(this.locale);
        if(this.finished.get()) {
            IntentHelper.finishIfFileManager(this.activity, this.refresh);
        }
    }
}
