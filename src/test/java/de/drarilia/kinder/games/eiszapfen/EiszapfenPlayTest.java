/*
 * Robolectric tests play the tilt game by sending fake accelerometer readings through the shadow
 * SensorManager. The game's private fields, such as tilt, penguinBody and world, are read through
 * reflection. start() must run first in each test, because it registers the sensor and fills the
 * sensors and activity fields that the helpers use. The tests cover winning by steering under
 * falling fruit, tilt smoothing and the speed limit, failing by running out of time, and a score
 * that cannot drop below zero.
 */
package de.drarilia.kinder.games.eiszapfen;

import static de.drarilia.kinder.GameFlow.currentFragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.TextView;

import de.drarilia.kinder.AppStart;
import de.drarilia.kinder.GameFlow;
import de.drarilia.kinder.R;
import de.drarilia.kinder.app.GameContainerActivity;
import de.drarilia.kinder.box2d.Box2DWorld;
import de.drarilia.kinder.model.GameDefinition;

import org.jbox2d.dynamics.Body;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import java.lang.reflect.Field;
import java.util.Iterator;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppStart.SCREEN)
public class EiszapfenPlayTest {

    /**
     * Both fields are set by start() and used by tilt and the lookups that follow.
     */
    private SensorManager sensors;
    private GameContainerActivity activity;

    @Test
    public void tiltingThePenguinUnderTheFruitCatchesEnoughToWin() throws Exception {
        EiszapfenGameFragment game = start();
        // The instructions show until the phone is tilted, at the earliest after two seconds.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.instructions).getVisibility());
        // A real sleep of 2.1 s, beyond the two-second minimum before a tilt can hide the
        // instructions.
        Thread.sleep(2100);
        tilt(0.5f, 40);
        assertEquals(View.GONE, activity.findViewById(R.id.instructions).getVisibility());
        // The phone of the instructions stops swinging.
        View phone = activity.findViewById(R.id.instructions_phone);
        float rotation = phone.getRotation();
        // After 400 ms of looper time, the rotation must be unchanged within 0.01.
        GameFlow.idleFor(400);
        assertEquals(rotation, phone.getRotation(), 0.01f);

        TextView label = activity.findViewById(R.id.game_progress_label);
        // Up to 4000 frames of 16 ms, steering before each frame.
        for (int i = 0; i < 4000 && GameFlow.latestDialog() == null; i++) {
            steerUnderTheNextFruit(game);
            GameFlow.runPhysics(16);
        }
        assertEquals("6/6", label.getText().toString());
        assertNotNull(GameFlow.latestDialog());

        // Round 2 starts without the instructions.
        GameFlow.latestDialog().findViewById(R.id.button_ok).performClick();
        GameFlow.runPhysics(100);
        // OK on the win dialog replaces the fragment with a new one.
        assertTrue(currentFragment(activity) != game);
        assertEquals(View.GONE, activity.findViewById(R.id.instructions).getVisibility());
    }

    @Test
    public void tiltIsSmoothedAndThePenguinSpeedClamped() throws Exception {
        EiszapfenGameFragment game = start();
        Field tilt = EiszapfenGameFragment.class.getDeclaredField("tilt");
        tilt.setAccessible(true);
        // Each reading moves the tilt a tenth of the way; readings beyond 1 g count as 1 g.
        tilt(2f, 1);
        // A 2 g reading is clamped to 1, so the tilt goes from 0 to 0.1.
        assertEquals(0.1f, tilt.getFloat(game), 0.001f);
        tilt(2f, 1);
        // The second reading adds a tenth of the remaining gap: 0.1 + 0.9 × 0.1 = 0.19.
        assertEquals(0.19f, tilt.getFloat(game), 0.001f);
        Thread.sleep(2100);
        // 60 more readings take the tilt far past the quarter tilt that gives full speed.
        tilt(2f, 60);
        GameFlow.runPhysics(200);
        Body penguin = field(game, "penguinBody");
        // Full speed (2.8 m/s) is reached at a quarter tilt and not exceeded.
        assertEquals(2.8f, penguin.getLinearVelocity().x, 0.01f);
    }

    @Test
    public void runningOutOfTimeFailsAndRestartsTheRound() throws Exception {
        EiszapfenGameFragment game = start();
        Thread.sleep(2100);
        tilt(0.5f, 40);
        // 45 seconds pass.
        for (int i = 0; i < 2900 && GameFlow.latestDialog() == null; i++) {
            GameFlow.idleFor(16);
        }
        assertNotNull(GameFlow.latestDialog());
        GameFlow.latestDialog().findViewById(R.id.button_ok).performClick();
        GameFlow.idle();
        EiszapfenGameFragment again = currentFragment(activity);
        assertTrue(again != game);
        assertEquals("0/6", ((TextView) activity.findViewById(R.id.game_progress_label)).getText().toString());
    }

    @Test
    public void scoreNeverGoesBelowZero() throws Exception {
        EiszapfenGameFragment game = start();
        java.lang.reflect.Method minus = EiszapfenGameFragment.class.getDeclaredMethod("subtractProgress");
        minus.setAccessible(true);
        Thread.sleep(2100);
        tilt(0.5f, 40);
        // Called on a score of zero, the label must still read 0/6.
        minus.invoke(game);
        assertEquals("0/6", ((TextView) game.getActivity().findViewById(R.id.game_progress_label)).getText().toString());
    }

    private EiszapfenGameFragment start() throws Exception {
        Activity menu = AppStart.startLauncherActivity().get();
        sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer is added before the game starts, so getDefaultSensor finds it.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        activity = GameFlow.startGame(menu, GameDefinition.EISZAPFEN);
        GameFlow.runPhysics(100);
        return currentFragment(activity);
    }

    /**
     * Readings of the accelerometer for a phone tilted by the given share of g (right is positive).
     */
    private void tilt(float share, int readings) {
        for (int i = 0; i < readings; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                    .setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH)
                    .setTimestamp(System.nanoTime())
                    .setValues(new float[]{-share * 9.807f, 0, 9.8f})
                    .build());
        }
        // Runs work posted by the sensor listeners before the caller checks the result.
        GameFlow.idle();
    }

    private void steerUnderTheNextFruit(EiszapfenGameFragment game) throws Exception {
        Box2DWorld world = field(game, "world");
        Body penguin = field(game, "penguinBody");
        Body next = null;
        for (Iterator<Body> it = world.bodiesIterator(); it.hasNext(); ) {
            Body body = it.next();
            // Fruits are bodies whose user data is Boolean.TRUE. Among those above 0.6 m, the
            // lowest is chosen.
            if (Boolean.TRUE.equals(body.getUserData()) && body.getPosition().y > 0.6f
                    && (next == null || body.getPosition().y < next.getPosition().y)) {
                next = body;
            }
        }
        // The horizontal gap in metres, clamped to [-1, 1], is used as the tilt share. With no
        // fruit left, the tilt is 0.
        float dx = next == null ? 0 : next.getPosition().x - penguin.getPosition().x;
        tilt(Math.max(-1, Math.min(1, dx)), 10);
    }


    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws Exception {
        // Looks only at fields declared on the owner's runtime class.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }
}
