/*
 * Tag selection listener that discards the selection it receives and just hides its
 * NavigationHub's navigator.
 */
package com.fenbemex;

import java.util.Set;

import app.tagging.TagHelper;

final class SetChangeRefresherThree implements TagHelper.SelectionListener
{
    private final NavigationHub owner; 
    
    SetChangeRefresherThree(NavigationHub nav) {
        owner = nav;
    }
    
    @Override
    public final void onSelected(Set files)
    {
        owner.hideNavigator();
    }
}
