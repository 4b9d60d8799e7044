/*
 * Relays BookPager load, page-change and error callbacks to a Reader.ReaderListener, dropping each
 * one while no listener is set, and reads page state from the pager, returning 0 for every query
 * while pager is null.
 */
package com.fenbemex.widgets.reader;

import android.content.Context;
import android.graphics.PointF;

import com.fenbemex.addons.Reader;

public final class PageListener implements BookPager.ErrorListener, BookPager.LoadedListener,
        BookPager.PageChangedListener {
    public BookPager pager;
    public final Context context;
    public Reader.ReaderListener listener;
    public PointF lastPoint = new PointF();

    public PageListener(Context context) {
        this.context = context;
    }

    @Override
    public void onLoaded() {
        if (listener != null) {
            listener.onLoaded(pager);
            // After a load the listener also gets the current position at once, through the same
            // one-based conversion as onPageChanged.
            onPageChanged(getCurrentPage(), getPageCount());
        }
    }

    @Override
    public void onPageChanged(int page, int pageCount) {
        if (listener != null) {
            // Pager pages are zero-based and the listener's are one-based, so page 0 of 12 is
            // reported as 1 of 12.
            listener.onChanged(page + 1, pageCount);
        }
    }

    @Override
    public void onError(Throwable t) {
        if (listener != null) {
            listener.onError(t);
        }
    }

    public int getPageCount() {
        return pager != null ? pager.getPageCount() : 0;
    }

    public int getCurrentPage() {
        return pager != null ? pager.getCurrentItem() : 0;
    }

    public int getScrollPosition() {
        return pager != null ? pager.getScrollPos() : 0;
    }
}
