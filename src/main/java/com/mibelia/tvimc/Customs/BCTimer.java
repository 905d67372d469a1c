/*
 * Runs a repeating tick on an Android Handler, either counting up without end or counting down to
 * zero. Each round adds accuracy to elapsed, posts a runnable after accuracy milliseconds, and
 * that runnable's updateTimer call schedules the next round. Only the last posted runnable is
 * kept, so pause, stop and restart act on it. The Handler uses the Looper of the thread that
 * builds the timer, so callbacks run on that thread.
 */
package com.mibelia.tvimc.Customs;

import android.os.Handler;

public class BCTimer {

    private static final int defaultAccuracy = 1000;

    private Handler handler;
    private Runnable runnable;
    private long elapsed;
    private int accuracy;

    public BCTimer() {
        this(defaultAccuracy);
    }

    public BCTimer(int _accuracy) {

        handler = new Handler();
        elapsed = 0;
        accuracy = _accuracy;

    }

    public void startChrono(final BCChronoInterface callback) {

        // elapsed grows before the wait, so with accuracy 1000 the first tick after one second
        // reports 1.
        elapsed += accuracy;

        runnable = new Runnable() {
            public void run() {
                updateTimer(callback);
            }
        };

        handler.postDelayed(runnable, accuracy);

    }


    public synchronized void updateTimer(final BCChronoInterface callback) {

        // Casts elapsed to int before dividing, then reschedules, so ticking goes on until
        // stopChrono or pauseChrono removes the runnable.
        callback.tickChrono((int) elapsed / 1000);
        startChrono(callback);

    }

    public void startChrono(long milliSeconds, final BCChronoInterface callback) {

        if (milliSeconds > 0) {
            // With 3000 ms and accuracy 1000, the updates carry 2000, 1000 and 0, ticking 2 and 1,
            // then endChrono.
            final long newMillis = milliSeconds - accuracy;
            elapsed += accuracy;

            runnable = new Runnable() {
                public void run() {
                    updateTimer(newMillis,callback);
                }
            };

            handler.postDelayed(runnable, accuracy);
        } else {
            callback.endChrono();
        }

    }

    public synchronized void updateTimer(long milliSeconds, final BCChronoInterface callback) {

        // Rescheduling comes before the tick, so on the last round endChrono fires before the
        // final tick of 0.
        startChrono(milliSeconds,callback);
        callback.tickChrono((int) milliSeconds / 1000);

    }

    public synchronized void stopChrono() {

        handler.removeCallbacks(runnable);
        // Clears elapsed, unlike pauseChrono, so a later count-up start begins from zero.
        elapsed = 0;

    }


    public synchronized void pauseChrono() {

        handler.removeCallbacks(runnable);

    }

    public synchronized void restartChrono() {

        // Posts the saved runnable with no delay, so the resumed round runs at once.
        handler.post(runnable);

    }

    public interface BCChronoInterface {

        void tickChrono(int tick);
        void endChrono();

    }


}
