/*
 * Shared radio listener: whenever the checked button changes, it looks up the binary path for that
 * choice and shows the path's parent folder in the sibling text view with id 10000. It holds no
 * state, so the single INSTANCE serves every group.
 */
package com.fenbemex;

import android.view.ViewGroup;
import android.widget.RadioGroup;

import app.util.AppUtils;
import com.fenbemex.resources.RootHelper;
import com.fenbemex.test.R;
import com.fenbemex.widgets.MiTextView;

final class RadioDescriptionListener implements RadioGroup.OnCheckedChangeListener
{
    static final RadioGroup.OnCheckedChangeListener INSTANCE = new RadioDescriptionListener();

    private RadioDescriptionListener() {}

    @Override
    public final void onCheckedChanged(RadioGroup group, int checkedId)
    {
        RootHelper.getInstance();
        // Button id R.string.version selects binary 0; every other id selects 1.
        String path = RootHelper.getBinaryPath(
                checkedId == R.string.version ? 0 : 1);

        ((MiTextView) ((ViewGroup) group.getParent()).
                findViewById(10000))
                .setText(AppUtils.getParentPath(path));
    }
}
