/*
 * Long-press handler that shows a toast naming the button: the clear label for mode 1, the menu
 * label for any other mode. Returning true consumes the press, so no click follows it.
 */
package com.fenbemex;

import android.view.View;

import app.util.AppUtils;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.test.R;

final class MenuLongClickListener implements View.OnLongClickListener
{
    private final NavigationHub owner;
    private final int mode;

    MenuLongClickListener(NavigationHub nav, int mode)
    {
        owner = nav;
        this.mode = mode;
    }

    @Override
    public final boolean onLongClick(View v)
    {
        int id = mode == 1 ? R.string.clear : R.string.menu;
        AppUtils.showToast(owner.activity, ResourceHelper.getText(id));

        return true;
    }
}
