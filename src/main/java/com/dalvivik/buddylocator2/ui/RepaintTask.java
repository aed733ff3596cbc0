/*
 * Timer task that asks the given ChartCanvas to repaint each time it runs.
 */
package com.dalvivik.buddylocator2.ui;

import java.util.TimerTask;

final class RepaintTask extends TimerTask {

    private final ChartCanvas screen;
    
    RepaintTask(ChartCanvas screen) {
        this.screen = screen;
    }
    
    public final void run() {
        this.screen.repaint();
    }

}
