/*
 * Reads books either through the reader add-on or, when useBuiltin is set, through the local
 * PageListener and its BookPager. Each method checks useBuiltin first, so the flag must keep the
 * value it had when createDocument made the document: builtin branches cast it to PageListener,
 * add-on branches hand it back to callMethod. Add-on failures are swallowed and mapped to
 * fallbacks such as null, 0, false, an empty PointF or an empty list.
 */
package com.fenbemex.addons;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.view.View;

import com.fenbemex.widgets.reader.BookPager;
import com.fenbemex.widgets.reader.PageListener;

import java.util.ArrayList;
import java.util.List;

public class Reader extends BaseAddon
{
    /**
     * Public and mutable; while true, createDocument ignores path and returns a new PageListener
     * for the context, and bitmaps and metadata come back null.
     */
    public boolean useBuiltin;

    public final Object createDocument(Context context, String path)
    {
        if (useBuiltin)
        {
            return new PageListener(context);
        }
        try
        {
            return callMethod("createDocument", new Class[] { Context.class, String.class }, new Object[] { context, path });
        }
        catch (Throwable th)
        {

        }
        return null;
    }

    public final void destroy(Object arc)
    {
        if (useBuiltin)
        {
            ((PageListener) arc).pager.releasePages();
            return;
        }
        try
        {
            // Reached by the add-on name onDestroy and, from renderPage's finally block, possibly
            // with a null document; any failure is ignored.
            callMethod("onDestroy", new Class[] { Object.class }, new Object[] { arc });
        }
        catch (Throwable th)
        {

        }
    }

    public final PointF getPageSize(Object arc)
    {
        if (useBuiltin)
        {
            // Returns the PageListener's lastPoint object itself, so a caller that changes it
            // changes the document's stored point.
            return ((PageListener) arc).lastPoint;
        }
        try
        {
            return (PointF) callMethod("getPageSize", new Class[] { Object.class }, new Object[] { arc });
        }
        catch (Throwable th)
        {

        }
        return new PointF();
    }

    public final String[] getMetadata(Object arc, Object source)
    {
        if (useBuiltin)
        {
            return null;
        }
        try
        {
            return (String[]) callMethod("getMetadata", new Class[] { Object.class, Object.class }, new Object[] { arc, source });
        }
        catch (Throwable th)
        {

        }
        return null;
    }

    public final boolean handleBack(Object document)
    {
        if (useBuiltin)
        {
            // Builtin documents answer through the pager's goBack2; on the add-on side a failure
            // or a null result, which cannot unbox, gives false.
            return ((PageListener) document).pager.goBack2();
        }
        try
        {
            return (Boolean) callMethod("onBackPressed", new Class[] { Object.class }, new Object[] { document });
        }
        catch (Throwable th)
        {

        }
        return false;
    }

    public final int getPageCount(Object arc)
    {
        if (useBuiltin)
        {
            return ((PageListener) arc).getScrollPosition();
        }
        // Only builtin documents report a count; the add-on is never asked, so with useBuiltin
        // false this is always 0.
        return 0;
    }

    public final int getPageIndex(Object arc)
    {
        if (useBuiltin)
        {
            return ((PageListener) arc).getCurrentPage();
        }
        try
        {
            // A null result from the add-on fails to unbox and, like any other failure, gives page
            // 0.
            return (Integer) callMethod("getPageIndex", new Class[] { Object.class }, new Object[] { arc });
        }
        catch (Throwable th)
        {

        }
        return 0;
    }

    /**
     * Opens a temporary document for path secret, renders source at size by size pixels and always
     * destroys it, even when rendering fails.
     */
    public final Bitmap renderPage(Context ctx, String secret, Object source, int size)
    {
        if (useBuiltin)
        {
            return null;
        }
        // Declared outside the try so the finally block can destroy whatever was created.
        Object document = null;
        try
        {
            document = createDocument(ctx, secret);
            if (document != null)
            {
                // Passes 0 for the index argument and size for both dimensions.
                return getBitmap(document, source, 0, size, size);
            }
        }
        catch (Throwable th)
        {
            // Errors while creating or rendering become null; the finally block still destroys the
            // document before the method returns.
            return null;
        }
        finally
        {
            // Runs on every exit; with document still null this reaches destroy with null.
            destroy(document);
        }
        return null;
    }

    public final Bitmap getBitmap(Object arc, Object source, int pageIndex, int width, int height)
    {
        if (useBuiltin)
        {
            return null;
        }
        try
        {
            // The trailing String parameter of the add-on's getBitmap is always passed as null
            // from here.
            return (Bitmap) callMethod(
                    "getBitmap",
                    new Class[] { Object.class, Object.class, Integer.TYPE, Integer.TYPE, Integer.TYPE, String.class },
                    new Object[] { arc, source, pageIndex, width, height, null });
        }
        catch (Throwable th)
        {

        }
        return null;
    }

    public final List<Object[]> getTableOfContents(Object document)
    {
        if (useBuiltin)
        {
            PageListener pageListener = (PageListener) document;
            List<BookPager.ChapterItem> li = pageListener.pager.getChapterList();
            List<Object[]> result = new ArrayList<Object[]>();

            // Each chapter becomes a four-element array in the order level, title, subtitle, href;
            // an empty chapter list gives an empty result.
            for (BookPager.ChapterItem ci : li)
                result.add(new Object[] { ci.level, ci.title, ci.subtitle, ci.href });

            return result;
        }
        try
        {
            // The unchecked cast is not verified at runtime; a null from the add-on is returned as
            // is, whereas a failure gives a new empty list.
            return (List<Object[]>) callMethod("getTableOfContents", new Class[] { Object.class }, new Object[] { document });
        }
        catch (Throwable th)
        {

        }
        return new ArrayList<Object[]>();
    }

    @Override
    protected final AddonRegistry.AddonDescriptor getAddonDescriptor()
    {
        return AddonRegistry.pdfAddon;
    }

    @Override
    protected final String getEntryClassName()
    {
        return AddonRegistry.pdfAddon.packageName + ".Reader";
    }

    public interface ReaderListener
    {
        void onCheckPassword();

        void onChanged(int i, int j);

        void onError(Throwable th);

        void onTouched();

        void onTapView(boolean next);

        void onLoaded(View book);
    }
}
