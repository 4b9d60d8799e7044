/*
 * Web event listener for one reader document that restores a scroll position once and reports
 * touches. The document is cast to PageListener, and size is the value given to the pager's
 * setScrollPos.
 */
package com.fenbemex.addons;

import com.fenbemex.widgets.MiWebView;
import com.fenbemex.widgets.reader.PageListener;

public final class Reader$1 implements MiWebView.WebEventListener
{
    boolean scrolled;
    final Reader reader;
    final Object document;
    final Reader.ReaderListener listener;
    final int size;

    public Reader$1(Reader reader, Object document, Reader.ReaderListener listener, int size)
    {
        this.reader = reader;
        this.document = document;
        this.listener = listener;
        this.size = size;
    }

    @Override
    public final void onPageLoaded()
    {
        // scrolled limits the restore to the first onPageLoaded; later loads leave the position
        // alone, and the flag is set even when there is no pager.
        if (!scrolled)
        {
            PageListener pl = (PageListener) document;
            int size = this.size;
            if (pl.pager != null)
            {
                pl.pager.setScrollPos(size);
            }
            scrolled = true;
        }
    }

    @Override
    public final void onScrollTo(int scroll)
    {

    }

    @Override
    public final void onTouchStart()
    {
        PageListener pl = (PageListener) document;
        int psize = pl.getPageCount();
        // A document with no pages swallows the touch, so the listener is not told.
        if (psize == 0)
            return;

        Reader.ReaderListener listener = this.listener;
        if (listener != null)
            listener.onTouched();

    }
}
