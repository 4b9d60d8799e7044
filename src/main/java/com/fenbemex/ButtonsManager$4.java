/*
 * Clears and detaches any animation on the owning manager's bottom bar each time the overridden
 * method b is invoked.
 */
package com.fenbemex;

import android.a.a.a.a.a_2;
import android.a.a.a.a.b_2;

final class ButtonsManager$4 extends b_2 {
    final ButtonsManager manager;

    ButtonsManager$4(ButtonsManager manager) {
        super();
        this.manager = manager;
    }

    @Override
    public final void b(a_2 animation) {
        this.manager.bottomBar.clearAnimation();
        this.manager.bottomBar.setAnimation(null);
    }
}
