package de.drarilia.kinder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import de.drarilia.kinder.app.GameContainerActivity;
import de.drarilia.kinder.model.GameDefinition;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * Test helper: walks from the main menu into a game the way a child taps through it.
 */
public class GameFlow {

    /**
     * Runs what is due and lets one frame pass.
     */
    public static void idle() {
        idleFor(16);
    }

    /**
     * Lets the time pass frame by frame, so animations run as on a display.
     */
    public static void idleFor(long millis) {
        for (long passed = 0; passed < millis; passed += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(16, millis - passed)));
        }
    }

    /**
     * Taps the game's button on the main menu and starts the activity it asks for.
     */
    public static ActivityController<GameContainerActivity> openPreview(Activity menu, GameDefinition game) {
        ShadowDialog.reset();
        boolean classic = Arrays.asList(GameDefinition.valuesHippis()).contains(game);
        GameDefinition[] games = classic ? GameDefinition.valuesHippis() : GameDefinition.values3Plus();
        ViewGroup buttons = menu.findViewById(classic ? R.id.container_games : R.id.container_games_3plus);
        buttons.getChildAt(Arrays.asList(games).indexOf(game)).performClick();
        return startNext(menu);
    }

    /**
     * Starts the activity that the given one asked for last.
     */
    public static ActivityController<GameContainerActivity> startNext(Activity from) {
        // Robolectric keeps one list of started activities for the whole app, and a second one of
        // those started for a result: take the intent from both.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (shadowOf(from).peekNextStartedActivityForResult() != null
                && shadowOf(from).peekNextStartedActivityForResult().intent.filterEquals(intent)) {
            shadowOf(from).getNextStartedActivityForResult();
        }
        ActivityController<GameContainerActivity> controller = Robolectric.buildActivity(GameContainerActivity.class, intent).setup();
        idle();
        return controller;
    }

    /**
     * Hands the finished activity's result back to the one that started it.
     */
    public static void returnResult(Activity finished, Activity to) {
        shadowOf(to).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        idle();
    }

    /**
     * Lets the time pass in step with a game's physics thread, which steps by the wall clock.
     */
    public static void runPhysics(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 16) {
            idleFor(16);
            Thread.sleep(14);
        }
    }

    /**
     * Waits (up to 10 s) for work on background threads, such as pictures loading, running what
     * it posts to the main thread.
     */
    public static void waitUntil(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            idle();
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /**
     * Starts the game from the menu: its preview, then the start button.
     */
    public static GameContainerActivity startGame(Activity menu, GameDefinition game) {
        GameContainerActivity preview = openPreview(menu, game).get();
        preview.findViewById(R.id.button_startGame).performClick();
        return startNext(preview).get();
    }

    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T currentFragment(FragmentActivity activity) {
        idle();
        return (T) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    public static Dialog latestDialog() {
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }
}
