/*
 * Flips word wrap: it reads the wrap setting of the activity's current editor and sets the
 * opposite on the captured editor, which may be a different one.
 */
package com.fenbemex.activities;

import editor.EventListener;

final class WrapRunnable implements Runnable {
    private final EventListener doc;
    private final CodeEditorActivity activity;

    WrapRunnable(CodeEditorActivity activity, EventListener eventListener) {
        this.activity = activity;
        this.doc = eventListener;
    }

    @Override
    public final void run() {
        this.doc.setWrap(!this.activity.editor.props.wrap);
    }
}
