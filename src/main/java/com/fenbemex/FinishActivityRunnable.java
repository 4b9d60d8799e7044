/*
 * Shared runnable that finishes the current activity; it is posted to the UI thread by the startup
 * check.
 */
package com.fenbemex;

final class FinishActivityRunnable implements Runnable
{
    static final Runnable INSTANCE;

    static {
        INSTANCE = new FinishActivityRunnable();
    }

    private FinishActivityRunnable() {
    }

    @Override
    public final void run() {
        AppImpl.getActivity().finish();
    }
}
