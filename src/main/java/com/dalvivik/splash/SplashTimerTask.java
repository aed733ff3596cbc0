/*
 * Timer task that, when its delay elapses, dismisses the splash canvas that scheduled it.
 */
package com.dalvivik.splash;

import java.util.TimerTask;

final class SplashTimerTask extends TimerTask {

    private final SplashCanvas owner;

    SplashTimerTask(SplashCanvas canvas) {
        this.owner = canvas;
    }

    public final void run() {
        // we've been called so we must be past the timeout stage.
        if (owner.timer != null) {
            owner.dismiss();
        }

    }

}
