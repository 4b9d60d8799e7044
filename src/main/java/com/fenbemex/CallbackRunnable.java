/*
 * Runnable that calls a predicate callback with no arguments only when the captured success flag
 * is true; ExtractPluginTask posts it to the UI thread after its work.
 */
package com.fenbemex;

final class CallbackRunnable implements Runnable {
    private final boolean success;
    private final app.util.SettingKeys.ArgsPredicate callback;

    CallbackRunnable(boolean success, app.util.SettingKeys.ArgsPredicate callback) {
        this.success = success;
        this.callback = callback;
    }

    @Override
    public final void run() {
        boolean success = this.success;
        app.util.SettingKeys.ArgsPredicate callback = this.callback;
        // On failure nothing runs, so a null callback is only tolerated when success is false.
        if (success) {
            callback.accept();
        }

    }
}
