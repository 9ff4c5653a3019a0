/*
 * Robolectric tests play the slingshot game by touching the slingshot's front view and letting
 * simulated time pass in 16 ms steps, with short real sleeps. Private fields such as the apple
 * body, the slingshot and the hit box are read through reflection. Further tests call the barrier
 * and squirrel setup directly, check that Box2DWorld.createBody returns null after an interrupt or
 * after destroy, and check that chain shapes are scaled from drawable pixels to metres.
 */
package de.drarilia.kinder.games.apfelschnitz;

import static de.drarilia.kinder.GameFlow.currentFragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import de.drarilia.kinder.AppStart;
import de.drarilia.kinder.GameFlow;
import de.drarilia.kinder.R;
import de.drarilia.kinder.app.GameContainerActivity;
import de.drarilia.kinder.box2d.Box2DShapeUtils;
import de.drarilia.kinder.box2d.Box2DWorld;
import de.drarilia.kinder.model.GameDefinition;

import org.jbox2d.collision.shapes.ChainShape;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.BodyDef;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppStart.SCREEN)
public class ApfelschnitzPlayTest {

    @Test
    public void missesResetTheAppleAndAHitOnTheSquirrelWinsTheRound() throws Exception {
        Activity menu = AppStart.startLauncherActivity().get();
        GameContainerActivity game = GameFlow.startGame(menu, GameDefinition.APFELSCHNITZ);
        // 100 ms so the world, bodies and views exist before private fields are read.
        runPhysics(100);
        ApfelschnitzGameFragment fragment = currentFragment(game);
        Body apple = field(fragment, "appleBody");
        // Cloned because a JBox2D body's getPosition returns the body's own vector, which would
        // move with the apple.
        Vec2 origin = apple.getPosition().clone();
        View front = ((Slingshot) field(fragment, "slingshot")).getFront();
        assertTrue(front.getWidth() > 0);

        // A child tries pull after pull: flat shots miss and bring the apple back; steeper and
        // stronger ones fly over the barrier until one hits the squirrel.
        boolean missed = false;
        // Sweeps pull strength 6 to 10 and angle 10° to 80° in 5° steps, stopping as soon as any
        // dialog shows a won round.
        for (int strength = 6; strength <= 10 && GameFlow.latestDialog() == null; strength++) {
            for (int degrees = 10; degrees <= 80 && GameFlow.latestDialog() == null; degrees += 5) {
                // Pull length in front-view units. Strength 6 at 30° gives r = 0.51 and a release
                // point of about (0.458, 0.355).
                double r = strength / 10.0 * 0.85;
                double angle = Math.toRadians(degrees);
                // Pulled down and left of the slingshot centre (0.9, 0.1) shoots up and right.
                pull(front, 0.9f - (float) (r * Math.cos(angle)), 0.1f + (float) (r * Math.sin(angle)));
                // Up to 1200 frames of 16 ms. The first few frames are skipped before an inactive
                // apple counts as a landed shot.
                for (int i = 0; i < 1200 && GameFlow.latestDialog() == null; i++) {
                    runPhysics(16);
                    if (!apple.isActive() && i > 5) {
                        break;
                    }
                }
                // A hit stops the apple and the squirrel jumps for 1.2 s before the round ends.
                runPhysics(1500);
                // No dialog after the shot counts as a miss, and the apple must be inactive again
                // at its starting x within 0.01.
                if (GameFlow.latestDialog() == null) {
                    assertFalse(apple.isActive());
                    assertEquals(origin.x, apple.getPosition().x, 0.01f);
                    missed = true;
                }
            }
        }
        // At least one shot in the sweep must have missed, and the later hit must bring a dialog
        // within 2.5 s more.
        assertTrue(missed);
        runPhysics(2500);
        assertNotNull(GameFlow.latestDialog());
    }

    @Test
    public void slingshotRefusesAForwardPull() throws Exception {
        Activity menu = AppStart.startLauncherActivity().get();
        GameContainerActivity game = GameFlow.startGame(menu, GameDefinition.APFELSCHNITZ);
        runPhysics(100);
        ApfelschnitzGameFragment fragment = currentFragment(game);
        Body apple = field(fragment, "appleBody");
        View front = ((Slingshot) field(fragment, "slingshot")).getFront();
        // Pulled forward (to the right and up) is no pull: the apple only drops where it is.
        pull(front, 1.0f, 0.0f);
        runPhysics(300);
        // The apple's x must stay within 0.05 of 0.7 m after 300 ms.
        assertEquals(0.7f, apple.getPosition().x, 0.05f);
    }

    @Test
    public void theSquirrelStandsInsideTheViewWhereverTheBarrierFalls() throws Exception {
        Activity menu = AppStart.startLauncherActivity().get();
        ApfelschnitzGameFragment fragment = currentFragment(GameFlow.startGame(menu, GameDefinition.APFELSCHNITZ));
        // The setup methods are private and are invoked through reflection. The 40 calls sample
        // the barrier placement many times.
        Method barrier = ApfelschnitzGameFragment.class.getDeclaredMethod("setupBarrier");
        Method squirrel = ApfelschnitzGameFragment.class.getDeclaredMethod("setupSquirrel");
        barrier.setAccessible(true);
        squirrel.setAccessible(true);
        for (int i = 0; i < 40; i++) {
            barrier.invoke(fragment);
            squirrel.invoke(fragment);
            // The hit box sits 0.225 m right of the squirrel's centre; the squirrel is 0.75 m wide.
            float squirrelX = ((Body) field(fragment, "hitBoxBody")).getPosition().x - 0.225f;
            // Squirrel centre plus half its width, 0.375 m, must not pass 5 m, with 0.001 of slack
            // for float error.
            assertTrue("squirrel at " + squirrelX, squirrelX + 0.375f <= 5.001f);
        }
    }

    @Test
    public void createBodyOnADestroyedWorldReturnsAndAnInterruptIsKept() throws Exception {
        Box2DWorld world = new Box2DWorld(new Vec2(0, -10));
        Thread.currentThread().interrupt();
        // Called with the interrupt flag set, createBody returns null.
        assertNull(world.createBody(new BodyDef(), null, 1));
        // Thread.interrupted both checks and clears the flag, so it does not leak into later
        // tests.
        assertTrue(Thread.interrupted());

        world.destroy();
        // The call runs on another thread so a blocking createBody on the destroyed world shows up
        // as a timeout after 2 s instead of hanging the test.
        FutureTask<Body> late = new FutureTask<>(() -> world.createBody(new BodyDef()));
        Thread caller = new Thread(late);
        // Daemon, so a thread stuck in createBody does not keep the JVM alive.
        caller.setDaemon(true);
        caller.start();
        assertNull(late.get(2, TimeUnit.SECONDS));
    }

    @Test
    public void shapesAreScaledFromImagePixelsToMetres() {
        Drawable barrier = RuntimeEnvironment.getApplication().getDrawable(R.drawable.apfelschnitz_game_barrier_01);
        int w = barrier.getIntrinsicWidth();
        int h = barrier.getIntrinsicHeight();
        // Three corners in drawable pixels: top-left, top-right and bottom-right.
        ChainShape shape = Box2DShapeUtils.createChainShapeLoopFrom(1f, barrier, new Point[]{new Point(0, 0), new Point(w, 0), new Point(w, h)});
        // The width maps to 1 m centred on zero, with y flipped upward. A 200×100 drawable gives
        // (-0.5, 0.25) for the first corner and (0.5, -0.25) for the last.
        assertEquals(-0.5f, shape.m_vertices[0].x, 0.01f);
        assertEquals(h / 2f / w, shape.m_vertices[0].y, 0.01f);
        assertEquals(0.5f, shape.m_vertices[2].x, 0.01f);
        assertEquals(-h / 2f / w, shape.m_vertices[2].y, 0.01f);
    }

    /**
     * Lets simulated time pass, giving the physics thread real time to follow.
     */
    private static void runPhysics(long millis) throws InterruptedException {
        // 100 ms becomes seven 16 ms steps (t = 0 to 96), each followed by 2 ms of real sleep.
        for (long t = 0; t < millis; t += 16) {
            GameFlow.idleFor(16);
            Thread.sleep(2);
        }
    }

    private static void pull(View front, float relX, float relY) throws InterruptedException {
        long t = SystemClock.uptimeMillis();
        float w = front.getWidth();
        float h = front.getHeight();
        // Presses at (0.9, 0.1) of the view, moves to the target 50 ms later and releases there at
        // 100 ms.
        front.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0.9f * w, 0.1f * h, 0));
        front.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, relX * w, relY * h, 0));
        front.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, relX * w, relY * h, 0));
        // A short real sleep so the physics thread can see the release before the caller advances
        // time.
        Thread.sleep(5);
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so only fields declared there
        // are found.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }
}
