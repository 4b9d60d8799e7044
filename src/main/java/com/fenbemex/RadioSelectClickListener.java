/*
 * Opens storage for the binary chosen in a radio group. The binary path depends on whether the
 * checked id is R.string.version, and the open mode depends on whether it is
 * R.string.version_code. Mode 1 goes with version_code, and mode 0 goes with any other id,
 * including no selection.
 */
package com.fenbemex;

import android.view.View;
import android.widget.RadioGroup;

import com.fenbemex.resources.RootHelper;
import com.fenbemex.test.R;

final class RadioSelectClickListener implements View.OnClickListener
{
    private final NavigationHub owner;
    private final RadioGroup radioGroup;

    RadioSelectClickListener(NavigationHub nav, RadioGroup group)
    {
        owner = nav;
        radioGroup = group;
    }

    @Override
    public final void onClick(View p0)
    {
        NavigationHub activity = owner;
        RadioGroup radio = radioGroup;

        // getCheckedRadioButtonId returns -1 when nothing is checked; that value selects binary 1
        // and mode 0 below.
        int checkedId = radio.getCheckedRadioButtonId();

        RootHelper.getInstance();
        String binary = RootHelper.getBinaryPath(
                checkedId == R.string.version ? 0 : 1);

        switch (checkedId)
        {
            case R.string.version_code:
                activity.openStorage(1, binary);
                break;

            default:
                activity.openStorage(0, binary);
                break;
        }
    }
}
