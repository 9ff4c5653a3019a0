package de.elvivio.util;

import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A handler for performing repeated tasks in a simple way.
 */
public class TimerHandler extends Handler {
	
	/** 
	 * Default delay (less than 0 means stopped).
	 */
	private long delay = -1;

	/** 
	 * Default period (0 or less means stopped).
	 */
	private long period = 0;

	/** 
	 * Runnable (null means stopped).
	 */
	private Runnable runnable;

	/** 
	 * Task instance (null means paused).
	 */
	private TimerTask timerTask;

	/** 
	 * Timer instance (null means paused).
	 */
	private Timer timer;

	/** 
	 * Starts this handler with specific values for delay, period and runnable.
	 * 
	 * @param runnable Runnable to run
	 * 
	 * @param delay Delay in milliseconds between the start of this timer and the 
	 * 		  first run of the timer task. 
	 * 
	 * @param period Time interval in milliseconds between the start of 
	 * 		  successive executions of the timer task.
	 */
	public void start(Runnable runnable, long delay, long period) {
		// Pausing first cancels the old timer and drops queued posts of the old runnable before
		// the fields are replaced.
		pause();
		this.period = period;
		this.delay = delay;
		this.runnable = runnable;
		resume();
	}

	/**
	 * Indicates whether this handler is stopped.
	 * 
	 * @return If stopped true, otherwise false.
	 */
	public boolean isStopped() {
		// Stopped means there is no valid configuration; paused means the configuration is kept
		// but no timer is running.
		return (delay < 0 || period <= 0 || runnable == null);
	}

	/**
	 * Indicates whether this handler is paused.
	 * 
	 * @return If paused true, otherwise false.
	 */
	public boolean isPaused() {
		return (timer == null || timerTask == null);
	}

	/**
	 * Resumes this handler with existing values for delay and period. 
	 */
	public void resume() {
		if (!isStopped() && isPaused()) {
			// A cancelled Timer or TimerTask cannot be scheduled again, so each resume creates
			// both anew.
			timer = new Timer();
			timerTask = new TimerTask() {
				@Override
				public void run() {
					// The timer fires on its own background thread; post runs the runnable on this
					// handler's looper thread.
					post(runnable);
				}
			};
			// At a fixed rate, runs delayed by a busy timer thread are caught up in quick
			// succession.
			timer.scheduleAtFixedRate(timerTask, delay, period);
		}
	}

	/**
	 * Stops this handler with previous values reset to default values. 
	 */
	public void stop() {
		pause();
		runnable = null;
		delay = -1;
		period = 0;
	}

	/**
	 * Pauses this handler with existing values.
	 */
	public void pause() {
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}
		if (runnable != null) {
			// Removes runs already posted to the looper but not yet executed.
			removeCallbacks(runnable);
		}
	}
}
