/*
 * Counts down to a deadline on elapsed realtime, calling onTick at fixed intervals and onFinish
 * once the time runs out. Pause and resume keep the remaining time. A single Runnable is posted on
 * a Handler and reposts itself; start, pause and resume add or remove it. The isCancelled and
 * isPaused flags make a stray run return early.
 */
package de.drarilia.kinder.games.eiszapfen;

import android.os.Handler;
import android.os.SystemClock;

public abstract class PausableCountDownTimer {
    private final long millisInFuture;
    private final long countdownInterval;

    private final Handler handler;
    private final Runnable onCountDown;

    private boolean isCancelled;
    private boolean isPaused;
    /**
     * Deadline in elapsedRealtime milliseconds; rebased on resume.
     */
    private long stopTimeInFuture;
    /**
     * Remaining milliseconds captured at pause, not a clock time.
     */
    private long pauseTime;

    public PausableCountDownTimer(final long millisInFuture, final long countdownInterval) {
        this.millisInFuture = millisInFuture;
        this.countdownInterval = countdownInterval;

        // Bound to the looper of the thread that constructs the timer, so the callbacks run on
        // that thread.
        this.handler = new Handler();
        this.onCountDown = new Runnable() {
            @Override
            public void run() {
                synchronized (PausableCountDownTimer.this) {
                    if (isCancelled || isPaused) {
                        return;
                    }

                    final long millisLeft = stopTimeInFuture - SystemClock.elapsedRealtime();

                    if (millisLeft <= 0) {
                        onFinish();
                    } else {
                        final long lastTickStart = SystemClock.elapsedRealtime();
                        onTick(millisLeft);

                        // take into account user's onTick taking time to execute
                        final long tickDuration = SystemClock.elapsedRealtime() - lastTickStart;
                        long delay;
                        // Last partial interval: wait only for the rest, clamped to zero, so the
                        // next run reaches onFinish.
                        if (millisLeft < countdownInterval) {
                            // just delay until done
                            delay = millisLeft - tickDuration;
                            if (delay < 0) delay = 0;
                        } else {
                            // If onTick overran, whole intervals are skipped so ticks stay on the
                            // grid: interval 1000 with a 1300 ms tick gives -300, then 700.
                            delay = countdownInterval - tickDuration;
                            while (delay < 0) delay += countdownInterval;
                        }
                        handler.postDelayed(this, delay);
                    }
                }
            }
        };
    }

    public abstract void onTick(long millisUntilFinished);

    public abstract void onFinish();

    public final void cancel() {
        handler.removeCallbacks(onCountDown);
        isCancelled = true;
    }

    public synchronized void start() {
        // Drops a pending run so that restarting never leaves two chains posting.
        handler.removeCallbacks(onCountDown);

        isCancelled = false;
        isPaused = false;
        // A zero or negative duration finishes synchronously inside start, without posting.
        if (millisInFuture <= 0) {
            onFinish();
            return;
        }
        stopTimeInFuture = SystemClock.elapsedRealtime() + millisInFuture;
        handler.post(onCountDown);
    }

    public synchronized void pause() {
        if (!isPaused && !isCancelled) {
            isPaused = true;
            pauseTime = stopTimeInFuture - SystemClock.elapsedRealtime();
            handler.removeCallbacks(onCountDown);
        }
    }

    public synchronized void resume() {
        if (isPaused && !isCancelled) {
            isPaused = false;
            // Shifts the deadline by the paused time: 4000 ms left at pause gives a deadline 4000
            // ms after resume.
            stopTimeInFuture = pauseTime + SystemClock.elapsedRealtime();
            handler.post(onCountDown);
        }
    }
}
