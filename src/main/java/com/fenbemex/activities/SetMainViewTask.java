/*
 * Builds the reader's page view once the document exists, using the activity's reader, document,
 * file, page values and listener. The built-in reader gets a BookPager wired up directly, while an
 * addon reader receives the same inputs through a reflective createUI call. Any throwable is
 * logged, shows a failure toast and finishes the activity.
 */
package com.fenbemex.activities;

import android.graphics.drawable.Drawable;

import app.util.AppUtils;
import app.util.DebugLog;
import com.fenbemex.addons.Reader;
import com.fenbemex.addons.Reader$1;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.resources.Theme;
import com.fenbemex.test.R;
import com.fenbemex.widgets.reader.BookPager;
import com.fenbemex.widgets.reader.PageListener;

final class SetMainViewTask implements Runnable {
    private final EBookReaderActivity activity;
    private final String title;

    SetMainViewTask(EBookReaderActivity eBookReaderActivity, String title) {
        this.activity = eBookReaderActivity;
        this.title = title;
    }

    @Override
    public final void run() {
        try {
            Reader reader = this.activity.reader;
            Object document = this.activity.document;
            // Only createUI receives this flag; the built-in branch doesn't read it.
            boolean isPdf = "pdf".equalsIgnoreCase(this.activity.extension);
            // Opened from the path stored in filePath; the built-in branch casts the result to
            // FileInfo.
            Object book = this.activity.openDocument(this.activity.filePath);
            Drawable thumb = Theme.getDrawable(R.drawable.scroll_thumb_editor, false);
            // LoadBookTask reads these from the PAGE and POS preferences; page goes to openBook or
            // createUI, and position goes only to the built-in touch listener.
            int page = this.activity.pageCount;
            int position = this.activity.currentPage;
            Reader.ReaderListener listener = this.activity.readerListener;
            if (reader.useBuiltin) {
                // The built-in reader gets its pager set up here instead of through the addon
                PageListener pageListener = (PageListener) document;
                FileInfo fileInfo = (FileInfo) book;
                Reader$1 touchListener = new Reader$1(reader, document, listener, position);
                pageListener.listener = listener;
                // The pager is built from the PageListener's own context, and that PageListener
                // serves as the change listener and as both final arguments to openBook.
                pageListener.pager = new BookPager(pageListener.context);
                pageListener.pager.setOnTouchedListener(touchListener);
                BookPager pager = pageListener.pager;
                pager.setPageChangedListener(pageListener);
                pager.openBook(fileInfo, page, pageListener, pageListener);
                return;
            }
            // The types list boolean and int as primitives, matching the boxed values below one
            // for one and in the same order.
            reader.callMethod("createUI",
                    new Class[]{Object.class, Boolean.TYPE, Object.class, Drawable.class, Integer.TYPE, Object.class,
                    String.class},
                    new Object[]{document, Boolean.valueOf(isPdf), book, thumb, Integer.valueOf(page), listener, this.title});
        } catch (Throwable th) {
            DebugLog.logErrorThrowable("EBookReaderActivity", "SetMainView", th);
            AppUtils.postToast(Integer.valueOf(R.string.failed));
            this.activity.finish();
        }
    }
}
