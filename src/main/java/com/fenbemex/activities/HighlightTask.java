/*
 * Search step for the editor: findMatch is called with the query, replacement and direction flags.
 * A non-negative result is a match position, and the view is scrolled to it through the activity
 * handler.
 */
package com.fenbemex.activities;

import editor.EventListener;

final class HighlightTask implements Runnable {
    private final CodeEditorActivity editor;
    private final EventListener view;
    private final String query;
    private final String replacement;
    private final boolean forward;
    private final boolean wrap;

    HighlightTask(CodeEditorActivity editor, EventListener view, String query,
                         String replacement, boolean forward, boolean wrap) {
        this.editor = editor;
        this.view = view;
        this.query = query;
        this.replacement = replacement;
        this.forward = forward;
        this.wrap = wrap;
    }

    @Override
    public final void run() {
        final CodeEditorActivity self = editor;
        final EventListener ev = view;
        final int pos = self.findMatch(ev, query, replacement, forward, wrap);
        // A negative position means no match, so nothing is scrolled, but the page's progress is
        // still finished.
        if (pos >= 0) {
            // ev and pos are final locals so that the posted lambda can capture them.
            self.handler.post(() -> CodeEditorActivity.scrollToMatch(ev, pos));
        }
        ev.progress.finish();
    }
}
