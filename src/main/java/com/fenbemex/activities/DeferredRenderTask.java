/*
 * Runnable that, when it runs, closes the given editor page if the captured flag is true and
 * otherwise reloads that same page. Both actions go through the target of CodeEditorActivity$8,
 * and the choice is fixed when the task is built.
 */
package com.fenbemex.activities;

import editor.EventListener;

final class DeferredRenderTask implements Runnable {
    private final CodeEditorActivity$8 activity;
    private final boolean flag;
    private final EventListener view;

    DeferredRenderTask(CodeEditorActivity$8 activity, boolean flag, EventListener view) {
        this.activity = activity;
        this.flag = flag;
        this.view = view;
    }

    @Override
    public final void run() {
        final CodeEditorActivity$8 self = activity;
        final boolean showOnly = flag;
        final EventListener ev = view;
        if (showOnly) {
            self.target.closePage(ev);
        } else {
            self.target.reload(ev);
        }
    }
}
