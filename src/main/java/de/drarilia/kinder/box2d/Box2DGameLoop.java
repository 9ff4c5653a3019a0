/*
 * Drives a JBox2D world at about 60 steps per second on the looper of a given HandlerThread.
 * start() posts a runnable that reposts itself. Each run advances the world by the real time since
 * the previous run, then notifies an optional listener on that same thread. stop() clears the flag
 * and removes any pending post.
 */
package de.drarilia.kinder.box2d;

import android.os.Handler;
import android.os.HandlerThread;

import org.jbox2d.dynamics.World;

public class Box2DGameLoop {

    private final World world;
    private final Handler handler;
    private long lastExecutionStartTime;
    private volatile boolean isRunning;
    private Listener listener;
    private static final int DELAY = 1000 / 60;

    public Box2DGameLoop(HandlerThread handlerThread, World world) {
        this.world = world;
        this.handler = new Handler(handlerThread.getLooper());
    }

    public void start() {
        isRunning = true;
        // This is reset so that the first step after a pause is measured from now, not from the
        // last run before the pause.
        lastExecutionStartTime = System.currentTimeMillis();
        handler.postDelayed(loop, DELAY);
    }

    public void stop() {
        isRunning = false;
        handler.removeCallbacks(loop);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            long now = System.currentTimeMillis();
            // DELAY is 16 ms by integer division, so a late run simulates at most 48 ms;
            // world.step takes seconds, with 6 velocity and 2 position iterations.
            float elapsed = (float) Math.min(3 * DELAY, now - lastExecutionStartTime);
            world.step(elapsed / 1000f, 6, 2);
            // elapsed is reused to hold how long the step took, so a 5 ms step reposts after 11
            // ms, and a step over 16 ms reposts at once.
            elapsed = System.currentTimeMillis() - now;
            if (listener != null) {
                listener.onGameLoopStep();
            }
            if (isRunning) {
                lastExecutionStartTime = now;
                handler.postDelayed(loop, Math.max(0, DELAY - (long) elapsed));
            }
        }
    };

    public interface Listener {
        void onGameLoopStep();
    }
}
