/*
 * A tag-selection listener that hides the hub's navigator whenever a selection is delivered,
 * ignoring which tags are in the set.
 */
package com.fenbemex;

import java.util.Set;

import app.tagging.TagHelper;

/**
 * Callback after indexing
 */
final class IndexCallback implements TagHelper.SelectionListener {
    private final NavigationHub browser;

    IndexCallback(NavigationHub browser) {
        this.browser = browser;
    }

    @Override
    public final void onSelected(Set set) {
        browser.hideNavigator();
    }
}
