/*
 * Interpolates each edge of a Rect linearly from start to end by the fraction, truncating toward
 * zero.
 */
package com.fenbemex.widgets.recycler;

import android.a.a.a.a.m_2;
import android.graphics.Rect;

final class RectEvaluator implements m_2 {

    // Reuse the same object for animation, tricky but work
    private final Rect tempRect = new Rect();

    @Override
    public final Object a(float fraction, Object v, Object v1) {
        Rect startRect = (Rect) v;
        Rect endRect = (Rect) v1;
        // For example, left 0 to 100 at fraction 0.25 gives 25.
        int left = startRect.left + (int) ((endRect.left - startRect.left) * fraction);
        int top = startRect.top + (int) ((endRect.top - startRect.top) * fraction);
        int right = startRect.right + (int) ((endRect.right - startRect.right) * fraction);
        int bottom = startRect.bottom + (int) ((endRect.bottom - startRect.bottom) * fraction);
        tempRect.set(left, top, right, bottom);
        // The same tempRect comes back from every call, so a caller must copy it to keep its
        // values.
        return tempRect;
    }
}
