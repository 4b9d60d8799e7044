/*
 * Tag selection listener that ignores the selected files and only hides the navigator of its
 * NavigationHub.
 */
package com.fenbemex;

import java.util.Set;

import app.tagging.TagHelper;

final class SetChangeRefresherOne implements TagHelper.SelectionListener
{
    private final NavigationHub owner; 
    
    SetChangeRefresherOne(NavigationHub nav) {
        owner = nav;
    }
    
    @Override
    public final void onSelected(Set files)
    {
        owner.hideNavigator();
    }
}
