/*
 * Shows a list menu in a focusable popup sized to its widest item and placed relative to an anchor
 * view. setAdapter measures the items into measuredWidth. The next showAt clamps that width
 * between the anchor's width and the screen width less the background padding, then uses it to
 * center the popup and pick its vertical offset. The padding read from the popup background in the
 * constructor feeds every size and offset. showAt marks an ImageView anchor selected, and
 * PopupDismissListener clears it.
 */
package com.fenbemex.dialog;

import app.util.AndroidVersion;
import app.util.AppUtils;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.fenbemex.AppImpl;
import com.fenbemex.adapter.MenuItemAdapter;
import com.fenbemex.resources.SizeUtils;
import com.fenbemex.resources.Theme;
import com.fenbemex.test.R;
import com.fenbemex.widgets.ActionPopup;

public final class PopupMenuHelper {
    /**
     * Insets of the popup's shadow background, filled once in the constructor and added around the
     * content in all width and offset math.
     */
    private final Rect padding = new Rect();
    public PopupWindow.OnDismissListener onDismissListener;
    public PopupWindow.OnDismissListener preShowListener;
    private int animationStyle;
    private int measuredWidth;
    private ViewGroup measureParent;
    public final ActionPopup popup;
    public final PopupWindow window;
    private View anchor;

    public PopupMenuHelper(Context context) {
        this.popup = new ActionPopup(context);
        this.window = this.popup.window;
        this.popup.setBackgroundDrawable(Theme.getDrawable(R.drawable.bg_popup_shadow, false));
        this.popup.window.getBackground().getPadding(this.padding);
        this.popup.setInputMethodMode(2);
        this.popup.focusable = true;
        this.popup.window.setFocusable(true);
        this.popup.setOnDismissListener(new PopupDismissListener(this));
        // Kept so showAt can restore the popup's own animation whenever the animations setting is
        // on.
        this.animationStyle = this.popup.window.getAnimationStyle();
    }

    /**
     * Returns the widest measured item, never less than maxWidth. One item view is recycled for
     * consecutive items of the same view type, and a fresh one is made when the type changes. The
     * FrameLayout parent is created once and kept for later calls.
     */
    private int measureMaxWidth(Context context, MenuItemAdapter adapter, int maxWidth) {
        int heightSize = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int widthSize = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        long start = System.currentTimeMillis();
        int itemCount = adapter.getCount();
        int itemType = 0;
        View itemView = null;
        for (int i = 0; i < itemCount; i++) {
            int type = adapter.getItemViewType(i);
            if (type != itemType) {
                itemType = type;
                itemView = null;
            }
            if (this.measureParent == null) {
                this.measureParent = new FrameLayout(context);
            }
            itemView = adapter.getView(i, itemView, this.measureParent);
            itemView.measure(heightSize, widthSize);
            maxWidth = Math.max(maxWidth, itemView.getMeasuredWidth());
            // The clock is checked only on items 0, 5, 10 and so on; with 12 items that is three
            // checks, and a slow list stops at the first check past 70 ms.
            if (i % 5 != 0) {
                continue;
            }
            // Measuring takes too long: fall back to a fixed minimum width
            if (System.currentTimeMillis() - start > 70) {
                // Example: if size10 is 10 px, the width becomes at least 130 px, or the widest
                // item measured so far if that is wider.
                maxWidth = Math.max(maxWidth, SizeUtils.size10 * 13);
                break;
            }
        }
        return maxWidth;
    }

    /**
     * Does nothing for a null anchor. It needs setAdapter to have run first, since it works from
     * measuredWidth and overwrites it with the clamped value, so a later show without a new
     * setAdapter reuses that value.
     */
    public final void showAt(View anchor) {
        if (anchor == null) {
            return;
        }
        if (this.preShowListener != null) {
            // preShowListener is called through its onDismiss method just before each show.
            this.preShowListener.onDismiss();
        }
        Point screen = AppImpl.getScreenSize();
        // Example: screen width 1080, padding 16 left and right, and measured 1200 give 1048; an
        // anchor 1100 wide would then raise it back to 1100.
        this.measuredWidth = Math.min(this.measuredWidth, (screen.x - this.padding.left) - this.padding.right);
        this.measuredWidth = Math.max(anchor.getWidth(), this.measuredWidth);
        // When animations are off, the fixed style value 16973826 replaces the saved style.
        this.popup.setAnimationStyle(AppImpl.settings.getAnimations() ? this.animationStyle : 16973826);
        this.popup.setContentWidth(this.measuredWidth, this.padding);
        // Centers the content on the anchor and shifts it left by the left padding: content 400,
        // anchor 200 and left padding 16 give -(100 + 16) = -116.
        this.popup.horizontalOffset = -(((this.measuredWidth - anchor.getWidth()) / 2) + this.padding.left);
        int[] location = new int[2];
        anchor.getLocationInWindow(location);
        // 1 when the anchor's top in its window lies below half the screen height, else 0.
        int onTop = location[1] > (screen.y / 2) ? 1 : 0;

        int yOff;
        if (AndroidVersion.atLeastSdk24()) {
            // Example on API 24 and later: padding top 8, bottom 12, anchor 48 high; onTop gives
            // 12, or 60 with overlap; otherwise -8, or -56 with overlap.
            yOff = onTop != 0 ? this.padding.bottom : -this.padding.top;
            if (Theme.menuOverlapAnchor) {
                yOff += onTop != 0 ? anchor.getHeight() : -anchor.getHeight();
            }
        } else {
            yOff = -(onTop != 0 ? this.padding.bottom : this.padding.top);
            // Below API 24 the overlap case ignores the padding and the side, and is always minus
            // the anchor height.
            if (Theme.menuOverlapAnchor) {
                yOff = -anchor.getHeight();
            }
        }
        this.popup.setVerticalOffset(yOff);
        AppUtils.cancelToast();
        // PopupDismissListener reads anchorView to undo the selection set below.
        this.popup.anchorView = anchor;
        this.popup.show();
        if (anchor instanceof ImageView) {
            anchor.setSelected(true);
        }
    }

    public final void show(View anchor) {
        showAt(anchor);
    }

    /**
     * The view that showPopup places the menu at.
     */
    public final void setAnchor(View anchor) {
        this.anchor = anchor;
    }

    /**
     * Uses the anchor from setAnchor; if none was set, the adapter is still installed but nothing
     * shows.
     */
    public final void showPopup(MenuItemAdapter adapter, int minWidth) {
        setAdapter(adapter, minWidth);
        showAt(anchor);
    }

    public final void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        this.popup.setOnItemClickListener(listener);
    }

    public final void setAdapter(MenuItemAdapter adapter, int minWidth) {
        // minWidth is the floor of the measured width, which the next showAt consumes.
        this.measuredWidth = measureMaxWidth(this.popup.context, adapter, minWidth);
        this.popup.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }
}
