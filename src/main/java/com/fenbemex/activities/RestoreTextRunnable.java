/*
 * Puts restored text into an editor, notifies the activity, and clears the dirty flag. It then
 * runs a search given in the launch intent, at most once.
 */
package com.fenbemex.activities;

import android.os.Bundle;

import app.util.IntentUtils;

import editor.EventListener;
import editor.SpannedText;

final class RestoreTextRunnable implements Runnable {
    private final SpannedText text;
    private final EventListener doc;
    private final CodeEditorActivity activity;

    RestoreTextRunnable(CodeEditorActivity activity, EventListener eventListener, SpannedText highlightEditable) {
        this.activity = activity;
        this.doc = eventListener;
        this.text = highlightEditable;
    }

    @Override
    public final void run() {
        CodeEditorActivity codeEditorActivity = this.activity;
        EventListener eventListener = this.doc;
        eventListener.setText(this.text);
        codeEditorActivity.onTextRestored(eventListener);
        // dirty is cleared after setText and onTextRestored, so loading the text does not leave
        // the editor marked modified.
        eventListener.dirty = false;
        // Run a search passed in the intent, only once.
        if (codeEditorActivity.pendingSearch) {
            // pendingSearch is cleared before the extras are checked, so it is not checked again
            // even when no search_word extra is present.
            codeEditorActivity.pendingSearch = false;
            if (IntentUtils.hasExtra(eventListener.launchIntent, "search_word")) {
                Bundle extras = eventListener.launchIntent.getExtras();
                // The extras give the word plus match_word and regex_word, both defaulting to
                // false. true fills the replace-all slot, replace_word is the replacement, and no
                // button view is passed.
                codeEditorActivity.search(eventListener, extras.getString("search_word"), extras.getBoolean("match_word", false), extras.getBoolean("regex_word", false), true, IntentUtils.hasExtra(eventListener.launchIntent, "search_word") ? extras.getString("replace_word") : null, null);
            }
        }
    }
}
