/*
 * Asks the grid adapter's notifier to report a change to the single item at the stored position.
 */
package com.fenbemex;

import com.fenbemex.widgets.PageGridView;

final class ItemUpdateTask2 implements Runnable {
    private final PageGridView view;
    private final int position;

    ItemUpdateTask2(PageGridView view, int position) {
        this.view = view;
        this.position = position;
    }

    @Override
    public final void run() {
        PageGridView view = this.view;
        int position = this.position;

        
            view.getIAdapter().notifier.notifyItemChanged(position);
        }
}
