/*
 * Runnable that, when run, asks the owning NavigationHub to open a null path in the current view.
 */
package com.fenbemex;

final class ClearPathRunnable implements Runnable {
    private final NavigationHub owner;

    ClearPathRunnable(NavigationHub owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.openPathInCurrent(null);
    }
}
