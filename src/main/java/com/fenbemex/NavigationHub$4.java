/*
 * A progress listener that ignores every progress update it receives.
 */
package com.fenbemex;

final class NavigationHub$4 extends ProgressListener {
    final NavigationHub hub;

    NavigationHub$4(NavigationHub hub2) {
        this.hub = hub2;
    }

    @Override
    public void onProgress(final long counter, final long encrypted) {
    }
}
