package com.fenbemex.activities;

import app.util.AppUtils;

import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.provider.CloudService;
import com.fenbemex.widgets.viewer.ImageSlideItem;

import java.util.List;

/**
 * Scan filter that builds an image slide for each visible, non-remote item whose mode is 16384. It
 * writes its results into the given list rather than returning them.
 */
final class ImageItemFilter extends CloudService.ItemFilter
{
    final ImageViewerActivity activity;

    final boolean showHidden;

    final List list;

    final Thread thread;

    ImageItemFilter(ImageViewerActivity activity, Thread thread,
            boolean showHidden, List list)
    {
        this.activity = activity;
        this.thread = thread;
        this.showHidden = showHidden;
        this.list = list;
    }

    @Override
    public boolean acceptItem(FileInfo info)
    {
        // returning true stops the scan once loading was cancelled
        if (thread.isInterrupted())
        {
            return true;
        }

        // Hidden items are kept only when showHidden is set. The filter always returns false, so
        // items are gathered in list instead of being accepted.
        if (!info.remote && info.type == 16384)
        {
            final boolean accept = AppUtils.isVisibleItem(info,
                    showHidden);
            if (accept)
            {
                list.add(new ImageSlideItem(info));
            }
        }
        return false;
    }
}
