/*
 * Provides one shared dismiss listener, NO_OP, that ignores dismissals; the private constructor
 * prevents other instances.
 */
package app.tagging;

import android.content.DialogInterface;

public final class NoOpDismissListener implements DialogInterface.OnDismissListener {
    public static final DialogInterface.OnDismissListener NO_OP = new NoOpDismissListener();
    private NoOpDismissListener() {}

    public final void onDismiss(DialogInterface dialogInterface) {
    }
}
