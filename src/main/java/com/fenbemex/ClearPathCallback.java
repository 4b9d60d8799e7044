package com.fenbemex;

import app.util.SettingKeys;

final class ClearPathCallback implements SettingKeys.ArgsPredicate {
    private final BrowserCore host;

    ClearPathCallback(BrowserCore host) {
        this.host = host;
    }

    @Override
    public final boolean apply(Object[] args) {
        // Null is passed on purpose; the cast picks the String overload.
        host.openPathInCurrent((String) null);
        return true;
    }
}
