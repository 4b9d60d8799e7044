package com.fenbemex;

import com.fenbemex.widgets.PageGridView;

/**
 * Posted runnable that refreshes one adapter position.
 */
final class ItemRefreshTask2 implements Runnable {
    private final PageGridView view;
    private final int position;

    ItemRefreshTask2(PageGridView view, int position) {
        this.view = view;
        this.position = position;
    }

    @Override
    public final void run() {
        PageGridView view = this.view;
        int position = this.position;
        
            view.getIAdapter().notifier.notifyItemRefreshed(position);
        }
}
