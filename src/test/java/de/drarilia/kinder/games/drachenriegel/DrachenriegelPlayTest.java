/*
 * Robolectric tests play the fruit-pile game. Each test sets the stored level, starts the game and
 * waits until the private isGameRunning flag turns true. Fruit bodies are read from the private
 * fruits list, and each fruit is tapped by converting its world position in metres to click-area
 * pixels. Slow taps at the sides of the pile win, while fast taps from under the dragon bring the
 * failed dialog.
 */
package de.drarilia.kinder.games.drachenriegel;

import static de.drarilia.kinder.GameFlow.currentFragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import de.drarilia.kinder.AppStart;
import de.drarilia.kinder.GameFlow;
import de.drarilia.kinder.R;
import de.drarilia.kinder.app.GameContainerActivity;
import de.drarilia.kinder.app.KinderApp;
import de.drarilia.kinder.model.Game;
import de.drarilia.kinder.model.GameDefinition;

import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppStart.SCREEN)
public class DrachenriegelPlayTest {

    @Test
    public void carefulTapsTakeTheTappedFruitAndWinTheRound() throws Exception {
        // Level index 0, which the label shows as a goal of five fruits.
        DrachenriegelGameFragment game = startAndWaitForTheRestingPile(0);
        View clickArea = game.getActivity().findViewById(R.id.click_area);
        TextView label = game.getActivity().findViewById(R.id.game_progress_label);
        assertEquals("0/5", label.getText().toString());

        for (int taken = 0; taken < 5; taken++) {
            // The lowest fruit at the side, far below the dragon, and the pile let rest after.
            Body fruit = null;
            // Picks the lowest fruit on screen that lies outside x 0.7 to 2.3 m, away from the
            // middle at 1.5 m.
            for (Body candidate : fruits(game)) {
                Vec2 p = candidate.getPosition();
                boolean onScreen = p.x > 0 && p.x < 3 && p.y > 0;
                if (onScreen && (p.x < 0.7f || p.x > 2.3f)) {
                    if (fruit == null || p.y < fruit.getPosition().y) {
                        fruit = candidate;
                    }
                }
            }
            tap(game, clickArea, fruit.getPosition());
            // fruits returns a fresh copy, so this sees the list after the tap.
            assertTrue("the tapped fruit is taken", !fruits(game).contains(fruit));
            // 1.5 s of physics lets the pile settle before the next fruit is chosen.
            GameFlow.runPhysics(1500);
        }
        assertEquals("5/5", label.getText().toString());
        GameFlow.runPhysics(1500);
        assertNotNull(GameFlow.latestDialog());
    }

    @Test
    public void takingThePileFromUnderTheDragonWakesItAndFailsTheRound() throws Exception {
        // Level 5 lets a child take 15 fruits.
        DrachenriegelGameFragment game = startAndWaitForTheRestingPile(4);
        View clickArea = game.getActivity().findViewById(R.id.click_area);
        // The lowest fruits right under the dragon, quickly one after another: the pile falls.
        List<Body> middle = new ArrayList<>();
        for (Body candidate : fruits(game)) {
            // Fruits within 0.5 m of x = 1.5 and above y = 0, sorted lowest first.
            if (Math.abs(candidate.getPosition().x - 1.5f) < 0.5f && candidate.getPosition().y > 0) {
                middle.add(candidate);
            }
        }
        middle.sort((a, b) -> Float.compare(a.getPosition().y, b.getPosition().y));
        // At most 12 taps, 32 ms apart.
        for (Body fruit : middle.subList(0, Math.min(12, middle.size()))) {
            tap(game, clickArea, fruit.getPosition());
            GameFlow.runPhysics(32);
        }
        // Waits up to 300 frames of 16 ms, about 4.8 s, for the failed dialog.
        for (int i = 0; i < 300 && GameFlow.latestDialog() == null; i++) {
            GameFlow.runPhysics(16);
        }
        Dialog failed = GameFlow.latestDialog();
        assertNotNull(failed);
        failed.findViewById(R.id.button_ok).performClick();
        GameFlow.idle();
    }

    private static DrachenriegelGameFragment startAndWaitForTheRestingPile(int level) throws Exception {
        Activity menu = AppStart.startLauncherActivity().get();
        List<Game> games = KinderApp.getInstance().getGames();
        // The level is written back through setGames before the game starts.
        games.get(GameDefinition.DRACHENRIEGEL.ordinal()).setLevel(level);
        KinderApp.getInstance().setGames(games);
        GameContainerActivity activity = GameFlow.startGame(menu, GameDefinition.DRACHENRIEGEL);
        DrachenriegelGameFragment game = currentFragment(activity);
        Field running = DrachenriegelGameFragment.class.getDeclaredField("isGameRunning");
        running.setAccessible(true);
        // Polls for up to 800 frames of 16 ms, 12.8 s, until the game has started.
        for (int i = 0; i < 800 && !running.getBoolean(game); i++) {
            GameFlow.runPhysics(16);
        }
        assertTrue(running.getBoolean(game));
        return game;
    }

    @SuppressWarnings("unchecked")
    private static List<Body> fruits(DrachenriegelGameFragment game) throws Exception {
        Field field = DrachenriegelGameFragment.class.getDeclaredField("fruits");
        field.setAccessible(true);
        // Copied so changes the game makes to its list do not affect callers iterating it.
        return new ArrayList<>((List<Body>) field.get(game));
    }

    /**
     * A tap where the fruit shows: world metres to the click area's pixels (y up in the world).
     */
    private static void tap(DrachenriegelGameFragment game, View clickArea, Vec2 position) {
        // The click area is 3 m wide. For a 600×400 view, metres is 2, and a fruit at (1.5, 0.5)
        // maps to pixel (300, 300).
        float metres = 3f * clickArea.getHeight() / clickArea.getWidth();
        float x = position.x * clickArea.getWidth() / 3f;
        float y = (1 - position.y / metres) * clickArea.getHeight();
        long t = SystemClock.uptimeMillis();
        clickArea.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        clickArea.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
    }

}
