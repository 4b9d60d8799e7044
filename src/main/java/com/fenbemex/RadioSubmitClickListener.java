/*
 * Submit handler that turns the dialog's choices into a single mode value and starts the task for
 * the selected paths with flags set. Nothing is validated here; the mode is passed straight to
 * startTaskWithFlags.
 */
package com.fenbemex;

import android.view.View;
import android.widget.RadioGroup;

import app.util.Schemes;
import com.fenbemex.test.R;

import java.util.Set;

final class RadioSubmitClickListener implements View.OnClickListener
{
    private final NavigationHub owner;
    private final Set set;
    private final RadioGroup group;
    private final Schemes.Scheme option;
    private final boolean flag;

    RadioSubmitClickListener(
            NavigationHub nav, Set selectedPaths, RadioGroup radioGroup, Schemes.Scheme optionListener, boolean canZip)
    {
        owner = nav;
        set = selectedPaths;
        group = radioGroup;
        option = optionListener;
        flag = canZip;
    }

    @Override
    public final void onClick(View p0)
    {
        NavigationHub activity = owner;
        Set selectedItems = set;
        RadioGroup radio = group;
        Schemes.Scheme optionLocal = option;
        boolean zippable = flag;

        // Priority is temp save first, then public link for a cloud scheme, then 1 when zipping is
        // possible, else 0; e.g. a cloud scheme without temp checked gives public_link whatever
        // canZip is. Resource ids and the plain values 0 and 1 share one mode argument.
        int mode = radio.getCheckedRadioButtonId() == R.string.save_in_temp
                ? R.string.save_in_temp
                : optionLocal.cloud
                ? R.string.public_link
                : zippable
                ? 1 : 0;

        activity.startTaskWithFlags(selectedItems, mode, true);
    }
}
