/*
 * Adapts a predicate callback into a Runnable that calls it with no arguments and discards its
 * boolean result.
 */
package com.fenbemex;

final class CallbackWrapper implements Runnable {
    private final app.util.SettingKeys.ArgsPredicate callback;

    private CallbackWrapper(app.util.SettingKeys.ArgsPredicate callback) {
        this.callback = callback;
    }

    /**
     * PathCallbackTask uses this factory to hand the callback to runOnUiThread.
     */
    static Runnable wrap(app.util.SettingKeys.ArgsPredicate callback) {
        return new CallbackWrapper(callback);
    }

    @Override
    public final void run() {
        this.callback.accept();
    }
}
