/*
 * One-shot timer task that cancels its own timer, starts a call through the activity's dialer,
 * then holds the timer thread for two seconds.
 */
package com.mm.neopanicguard.neopg.activity;

import java.util.Timer;
import java.util.TimerTask;

class DialErcTask extends TimerTask {
    final BaseAlertActivity activity;
    final Timer dialErcTimer;

    DialErcTask(BaseAlertActivity activity, Timer timer) {
        this.activity = activity;
        dialErcTimer = timer;
    }

    @Override
    public void run() {
        dialErcTimer.cancel();
        dialErcTimer.purge();
        // Requires dialerUtil on the activity to be non-null.
        activity.dialerUtil.startCall();
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
