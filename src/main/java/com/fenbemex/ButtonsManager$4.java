package com.fenbemex;

import android.a.a.a.a.a_2;
import android.a.a.a.a.b_2;

/**
 * Animation listener that detaches the finished animation from the bottom bar.
 */
final class ButtonsManager$4 extends b_2 {
    final ButtonsManager this$0;

    ButtonsManager$4(ButtonsManager manager) {
        super();
        this.this$0 = manager;
    }

    @Override
    public final void b(a_2 animation) {
        this.this$0.bottomBar.clearAnimation();
        this.this$0.bottomBar.setAnimation(null);
    }
}
