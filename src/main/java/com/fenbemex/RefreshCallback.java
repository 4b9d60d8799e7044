/*
 * FileOpener callback that ignores both the action and the dialog and only hides the navigator of
 * its NavigationHub.
 */
package com.fenbemex;

import app.util.FileOpener;
import com.fenbemex.dialog.FormDialog;

final class RefreshCallback implements FileOpener.Callback
{
    private final NavigationHub owner; 
    
    RefreshCallback(NavigationHub nav) {
        owner = nav;
    }
    
    @Override
    public final void onAction(String action, final FormDialog dialog)
    {
        owner.hideNavigator();
    }
}
