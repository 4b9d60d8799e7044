/*
 * Callback that invalidates the browse activity's pager each time its source calls back, so the
 * pager redraws.
 */
package com.fenbemex.activities;

final class BrowseInvalidateListener implements android.a.a.a.a.n_2.b_2 {
    private final BrowseActivity$6 outer;

    BrowseInvalidateListener(BrowseActivity$6 outer) {
        this.outer = outer;
    }

    @Override
    public final void a(android.a.a.a.a.n_2 source) {
        this.outer.owner.pager.invalidate();
    }
}
