/*
 * Runnable that carries a decision made when it was built. When it runs, it either closes the
 * given editor page or loads the given intent, both through the target of CodeEditorActivity$8.
 */
package com.fenbemex.activities;

import android.content.Intent;

import editor.EventListener;

final class DeferredIntentTask implements Runnable {
    private final CodeEditorActivity$8 activity;
    private final boolean flag;
    private final EventListener view;
    private final Intent intent;

    DeferredIntentTask(CodeEditorActivity$8 activity, boolean flag,
                              EventListener view, Intent intent) {
        this.activity = activity;
        this.flag = flag;
        this.view = view;
        this.intent = intent;
    }

    @Override
    public final void run() {
        final CodeEditorActivity$8 self = activity;
        // When showOnly is true the intent is ignored; when it is false the view is ignored.
        final boolean showOnly = flag;
        final EventListener ev = view;
        final Intent launch = intent;
        if (showOnly) {
            self.target.closePage(ev);
        } else {
            self.target.loadIntent(launch);
        }
    }
}
