/*
 * Predicate callback that ignores its arguments, has the hub view the captured paths without link
 * mode, and always reports acceptance.
 */
package com.fenbemex;

import app.util.SettingKeys;

import java.util.Set;

final class SelectionRefresher implements SettingKeys.ArgsPredicate {
    private final NavigationHub owner;
    private final Set paths;

    SelectionRefresher(NavigationHub owner, Set paths) {
        this.owner = owner;
        this.paths = paths;
    }

    @Override
    public final boolean accept(Object... args) {
        this.owner.viewItems(this.paths, false);
        return true;
    }
}
