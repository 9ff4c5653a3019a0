package de.elvivio.task;

import android.util.Log;

/**
 * A Runnable whose exceptions are logged instead of ending the thread it runs on.
 */
public abstract class SafeRunnable implements Runnable {

    @Override
    public final void run() {
        try {
            safeRun();
        } catch (Exception e) {
            Log.e("SafeRunnable", "run failed", e);
        }
    }

    public abstract void safeRun();
}
