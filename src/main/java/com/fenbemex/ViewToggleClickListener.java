/*
 * Toggles the navigator between the recent list and bookmarks, storing the chosen mode in settings
 * and updating the title label to match.
 */
package com.fenbemex;

import android.view.View;
import android.widget.TextView;

import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.test.R;

final class ViewToggleClickListener implements View.OnClickListener
{
    private final NavigationHub owner;
    private final View view;
    private final TextView label;

    ViewToggleClickListener(
            NavigationHub nav, View panel, TextView title)
    {
        owner = nav;
        view = panel;
        label = title;
    }

    @Override
    public final void onClick(View p0)
    {
        NavigationHub activity = owner;
        View navigatorView = view;
        TextView descriptionLabel = label;

        // Switches to recent, mode 1, only when recents are visible and not already shown; every
        // other case, including hidden recents, lands on bookmarks, mode 0.
        if (AppImpl.settings.isRecentVisible()
                && AppImpl.settings.getNavigatorMode() != 1)
        {
            AppImpl.settings.setNavigatorMode(1);
            descriptionLabel.setText(ResourceHelper.getText(R.string.settings_recent));
            activity.setupBookmarkList(navigatorView);
        }
        else
        {
            AppImpl.settings.setNavigatorMode(0);
            descriptionLabel.setText(ResourceHelper.getText(R.string.bookmarks));
            activity.setupBookmarks(navigatorView);
        }
    }
}
