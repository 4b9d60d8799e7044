package com.fenbemex;

import java.util.Set;

import lib.index.Indexer;

/**
 * Callback after indexing
 */
final class IndexCallback implements Indexer.SelectionListener {
    private final NavigationHub browser;

    IndexCallback(NavigationHub browser) {
        this.browser = browser;
    }

    @Override
    public final void onSelected(Set set) {
        // The selected set is not used; reaching this point is the only signal needed.
        browser.hideNavigator();
    }
}
