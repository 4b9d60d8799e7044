/*
 * Ignores its arguments, calls openPathInCurrent with null on the host and always reports true to
 * the caller.
 */
package com.fenbemex;

import app.util.SettingKeys;

final class ClearPathCallback implements SettingKeys.ArgsPredicate {
    private final NavigationHub host;

    ClearPathCallback(NavigationHub host) {
        this.host = host;
    }

    @Override
    public final boolean accept(Object[] args) {
        host.openPathInCurrent(null);
        return true;
    }
}
