/*
 * Plays the drum game Krachmacher: a melody is heard, then repeated on three drums. One test goes
 * through the menu's preview and plays a whole level with one wrong drum first. The other tests
 * build GameContainerActivity directly from an argument bundle, to start at a chosen level and
 * round or with melodies marked as used. listen taps the audition button, waits until the drums
 * are shown and reads the fragment's private melody; play then taps the drum of each non-zero
 * step. After each won round the test looks at the dialog, and at the last level it checks the
 * badge and the return to the menu.
 */
package de.drarilia.kinder.games;

import static de.drarilia.kinder.GameFlow.currentFragment;
import static de.drarilia.kinder.GameFlow.idle;
import static de.drarilia.kinder.GameFlow.latestDialog;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.drarilia.kinder.AppStart;
import de.drarilia.kinder.GameFlow;
import de.drarilia.kinder.R;
import de.drarilia.kinder.app.GameContainerActivity;
import de.drarilia.kinder.app.KinderApp;
import de.drarilia.kinder.model.Game;
import de.drarilia.kinder.model.GameDefinition;
import de.drarilia.kinder.preview.BaseGameFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppStart.SCREEN)
public class KrachmacherPlayTest {

    /**
     * Indexed by a melody step: 1 is left, 2 right and 3 centre. Entry 0 is never used, because
     * play skips steps of 0.
     */
    private static final int[] DRUMS = {0, R.id.button_drumLeft, R.id.button_drumRight, R.id.button_drumCenter};

    private Activity menu;

    @Before
    public void startMenu() {
        menu = AppStart.startLauncherActivity().get();
    }

    @Test
    public void rightDrumsWinTheRoundsOfALevelAndAWrongDrumFails() throws Exception {
        // The game is reached through the preview's start button; startNext returns the activity
        // it started.
        GameContainerActivity preview = GameFlow.openPreview(menu, GameDefinition.KRACHMACHER).get();
        preview.findViewById(R.id.button_startGame).performClick();
        GameContainerActivity game = GameFlow.startNext(preview).get();

        int[] melody = listen(game);
        // A wrong drum: the round-failed dialog, then the melody is played from its first step.
        int first = melody[0];
        // Picks a drum other than the first step's: drum 2 if the melody starts with 1, otherwise
        // drum 1.
        tapDrum(game, first == 1 ? 2 : 1);
        Dialog failed = latestDialog();
        assertNotNull(failed);
        failed.findViewById(R.id.button_ok).performClick();
        idle();
        assertEquals(View.VISIBLE, game.findViewById(R.id.container_playing).getVisibility());

        for (int round = 0; round < 3; round++) {
            // Round 0 plays the melody heard before the wrong tap; each later round has its own
            // melody and is heard first.
            if (round > 0) {
                melody = listen(game);
            }
            play(game, melody);
            Dialog dialog = latestDialog();
            assertNotNull("round " + round, dialog);
            // Rounds 0 and 1 end with a dialog dismissed by OK; round 2, the third, completes the
            // level and shows the level dialog.
            if (round < 2) {
                dialog.findViewById(R.id.button_ok).performClick();
                idle();
            } else {
                // The 3+ level dialog: headline, badge name and image from the theme's arrays.
                assertEquals("Level 1 geschafft!", ((TextView) dialog.findViewById(R.id.text_headline)).getText().toString());
                assertEquals("Trommel-Anfänger", ((TextView) dialog.findViewById(R.id.text_badge_name)).getText().toString());
                assertNotNull(((ImageView) dialog.findViewById(R.id.image_badge)).getDrawable());
                assertEquals("Level 2", ((TextView) dialog.findViewById(R.id.button_ok)).getText().toString());
            }
        }
        assertEquals(1, KinderApp.getInstance().getGames().get(GameDefinition.KRACHMACHER.ordinal()).getLevel());
    }

    @Test
    public void lastLevelShowsTheGameBadgeAndReturnsToTheMenu() throws Exception {
        List<Game> games = KinderApp.getInstance().getGames();
        // Level 4 is stored in the application's games before the game starts, so that the game's
        // record matches the level in the bundle.
        games.get(GameDefinition.KRACHMACHER.ordinal()).setLevel(4);
        KinderApp.getInstance().setGames(games);
        // With five levels, level 4 is the last, and in round 2 one won melody ends the whole
        // game; no melody is marked as used.
        GameContainerActivity game = startGame(4, 2, new ArrayList<>());
        play(game, listen(game));
        Dialog dialog = latestDialog();
        assertEquals("Spiel geschafft!", ((TextView) dialog.findViewById(R.id.text_headline)).getText().toString());
        assertEquals("Trommel-Champion", ((TextView) dialog.findViewById(R.id.text_badge_name)).getText().toString());
        // The final dialog has no OK button; its back button finishes the activity with RESULT_OK.
        assertEquals(View.GONE, dialog.findViewById(R.id.button_ok).getVisibility());
        dialog.findViewById(R.id.button_back).performClick();
        idle();
        assertTrue(game.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(game).getResultCode());
    }

    @Test
    public void melodyChoiceExcludesTheUsedOnes() throws Exception {
        // Melody files "0" to "5" are marked as used for level 0, round 1, so the melody drawn is
        // the fixed one asserted below.
        ArrayList<String> used = new ArrayList<>(Arrays.asList("0", "1", "2", "3", "4", "5"));
        GameContainerActivity game = startGame(0, 1, used);
        assertArrayEquals(new int[]{2, 0, 3, 3, 2, 0}, melodyOf(game));
    }

    /**
     * Builds the argument bundle the container passes to the fragment: theme, game index, five
     * levels, level, round, fragment class and used melody files. This lets a test start anywhere
     * without the preview. setup() takes the activity to resumed, and idle then runs the work it
     * has posted.
     */
    private GameContainerActivity startGame(int level, int round, ArrayList<String> used) {
        android.os.Bundle args = new android.os.Bundle();
        args.putInt(BaseGameFragment.ARG_THEME_ID, GameDefinition.KRACHMACHER.themeResId);
        args.putInt(BaseGameFragment.ARG_GAME_INDEX, GameDefinition.KRACHMACHER.ordinal());
        args.putInt(BaseGameFragment.ARG_LEVELS, 5);
        args.putInt(BaseGameFragment.ARG_GAME_LEVEL, level);
        args.putInt(BaseGameFragment.ARG_GAME_ROUND, round);
        args.putSerializable(BaseGameFragment.ARG_GAME_FRAGMENT_CLASS, KrachmacherGameFragment.class);
        args.putStringArrayList(LevelsAndRoundsGameFragment.ARG_GAME_USED_FILES, used);
        Intent intent = de.elvivio.app.FragmentContainerActivity.createIntent(menu, GameContainerActivity.class, KrachmacherGameFragment.class, args);
        GameContainerActivity game = Robolectric.buildActivity(GameContainerActivity.class, intent).setup().get();
        idle();
        return game;
    }

    /**
     * Reads the private melody array of the fragment currently shown.
     */
    private static int[] melodyOf(GameContainerActivity game) throws Exception {
        java.lang.reflect.Field field = KrachmacherGameFragment.class.getDeclaredField("melody");
        field.setAccessible(true);
        return (int[]) field.get(currentFragment(game));
    }

    /**
     * Taps "listen", waits through the countdown and the melody; the melody the child heard.
     */
    private static int[] listen(GameContainerActivity game) throws Exception {
        // Before the first audition the start container is visible; after that, the "again" button
        // is the one tapped.
        View start = game.findViewById(R.id.container_startAudition).getVisibility() == View.VISIBLE
                ? game.findViewById(R.id.button_startAudition) : game.findViewById(R.id.button_auditionAgain);
        start.performClick();
        // The countdown (3 x 800 ms of animation), then the melody on its real-time beat timer.
        for (int i = 0; i < 150; i++) {
            idle();
        }
        // Then up to 400 real sleeps of 50 ms, about 20 s, until the drums are shown; the assert
        // fails if they never are.
        for (int i = 0; i < 400 && game.findViewById(R.id.container_playing).getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(View.VISIBLE, game.findViewById(R.id.container_playing).getVisibility());
        return melodyOf(game);
    }

    private static void play(GameContainerActivity game, int[] melody) {
        // A step of 0 is a rest and taps no drum; for example [2, 0, 3] taps the right drum, then
        // the centre one.
        for (int step : melody) {
            if (step > 0) {
                tapDrum(game, step);
            }
        }
    }

    private static void tapDrum(GameContainerActivity game, int drum) {
        // The drum must be clickable before the tap, and 250 ms are idled after each tap so the
        // game can respond.
        assertTrue(game.findViewById(DRUMS[drum]).isClickable());
        game.findViewById(DRUMS[drum]).performClick();
        GameFlow.idleFor(250);
    }
}
