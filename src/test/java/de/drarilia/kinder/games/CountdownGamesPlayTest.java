/*
 * Plays two timer-driven games, Merkspiel and Tiere suchen, in Robolectric from the launcher menu
 * that each test starts anew. The tests drive the games only by clicks and timed idling, and read
 * private fragment fields by reflection to learn the right button or the sound player. Merkspiel
 * plays three rounds, the first with a wrong choice before the right one, and then checks that the
 * stored level is 1. Tiere suchen checks the countdown text, that the tone stops and starts again,
 * and that a tap on the button releases the player.
 */
package de.drarilia.kinder.games;

import static de.drarilia.kinder.GameFlow.currentFragment;
import static de.drarilia.kinder.GameFlow.idle;
import static de.drarilia.kinder.GameFlow.latestDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.drarilia.kinder.AppStart;
import de.drarilia.kinder.GameFlow;
import de.drarilia.kinder.R;
import de.drarilia.kinder.app.GameContainerActivity;
import de.drarilia.kinder.app.KinderApp;
import de.drarilia.kinder.model.GameDefinition;
import de.drarilia.kinder.sound.FxPlayer;
import de.elvivio.widget.RingIndicator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppStart.SCREEN)
public class CountdownGamesPlayTest {

    /**
     * The launcher activity from startMenu, new for each test; every game here is started from it.
     */
    private Activity menu;

    @Before
    public void startMenu() {
        menu = AppStart.startLauncherActivity().get();
    }

    @Test
    public void merkspielWrongChoiceFailsAndTheMissingAnimalWinsTheLevel() throws Exception {
        GameContainerActivity game = GameFlow.startGame(menu, GameDefinition.MERKSPIEL);
        // Three rounds are played; the level check after the loop expects exactly these three wins
        // to reach level 1.
        for (int round = 0; round < 3; round++) {
            MerkspielGameFragment merkspiel = currentFragment(game);
            RingIndicator ring = game.findViewById(R.id.ringIndicator);
            ViewGroup buttons = game.findViewById(R.id.container_buttons);
            // The answer buttons stay hidden while the ring runs. They are GONE before the tap,
            // the ring is partway at 2000 ms (progress strictly between 0 and 360), and the
            // buttons are VISIBLE after 6200 ms in all.
            assertEquals(View.GONE, buttons.getVisibility());
            ring.performClick();
            GameFlow.idleFor(2000);
            assertTrue(ring.getProgress() > 0 && ring.getProgress() < 360);
            GameFlow.idleFor(4200);
            assertEquals(View.VISIBLE, buttons.getVisibility());
            GameFlow.idleFor(1100);
            assertEquals(View.VISIBLE, game.findViewById(R.id.container_rows_back).getVisibility());

            // Read fresh each round, because each round has its own selected item and button
            // order.
            int right = rightButton(merkspiel);
            if (round == 0) {
                // (right + 1) % 3 is always another of the three buttons: right 2 gives 0, right 0
                // gives 1. Only round 0 taps it; after its failed dialog is dismissed, the same
                // round goes on with the right button.
                buttons.getChildAt((right + 1) % 3).performClick();
                Dialog failed = latestDialog();
                assertNotNull(failed);
                failed.findViewById(R.id.button_ok).performClick();
                idle();
            }
            buttons.getChildAt(right).performClick();
            // The win dialog is looked for only after this wait; the message names the round that
            // has none.
            GameFlow.idleFor(1600);
            Dialog dialog = latestDialog();
            assertNotNull("round " + round, dialog);
            dialog.findViewById(R.id.button_ok).performClick();
            idle();
        }
        // The level is read from the application's stored list of games, indexed by the
        // definition's ordinal.
        assertEquals(1, KinderApp.getInstance().getGames().get(GameDefinition.MERKSPIEL.ordinal()).getLevel());
    }

    @Test
    public void tiereSuchenSoundRepeatsUntilFound() throws Exception {
        GameContainerActivity game = GameFlow.startGame(menu, GameDefinition.TIERE_SUCHEN);
        TextView center = game.findViewById(R.id.tvCenter);
        assertTrue(center.getText().toString().startsWith("Start: "));
        game.findViewById(R.id.button).performClick();
        // 5000 ms into the countdown its text shows "5"; 5100 ms later the centre text reports the
        // tablet as found and the tone is playing.
        GameFlow.idleFor(5000);
        assertEquals("5", ((TextView) game.findViewById(R.id.tvCountdown)).getText().toString());
        GameFlow.idleFor(5100);
        assertEquals("Tablet gefunden", center.getText().toString());

        MediaPlayer player = player(currentFragment(game));
        assertTrue(player.isPlaying());
        // The tone plays for one second, and again five seconds after it started.
        GameFlow.idleFor(1100);
        assertFalse(player.isPlaying());
        // Real time passes here with Thread.sleep, not idleFor, and idle then runs whatever has
        // become due; the tone is expected to play again after that.
        Thread.sleep(5200);
        idle();
        assertTrue(player(currentFragment(game)).isPlaying());

        // A second tap on the button ends the search: a dialog is shown and the fragment's
        // FxPlayer holds no MediaPlayer.
        game.findViewById(R.id.button).performClick();
        assertNotNull(latestDialog());
        assertTrue(player(currentFragment(game)) == null);
    }

    /**
     * Reads the fragment's private fxPlayer, then that FxPlayer's private player field. The result
     * is null when no player is held, and getDeclaredField throws if either field name is not
     * found.
     */
    private static MediaPlayer player(TiereSuchenGameFragment fragment) throws Exception {
        Field fx = TiereSuchenGameFragment.class.getDeclaredField("fxPlayer");
        fx.setAccessible(true);
        Field player = FxPlayer.class.getDeclaredField("player");
        player.setAccessible(true);
        return (MediaPlayer) player.get(fx.get(fragment));
    }

    @SuppressWarnings("unchecked")
    private static int rightButton(MerkspielGameFragment merkspiel) throws Exception {
        Field selected = MerkspielGameFragment.class.getDeclaredField("selectedIndex");
        selected.setAccessible(true);
        Field indexes = MerkspielGameFragment.class.getDeclaredField("buttonIndexes");
        indexes.setAccessible(true);
        return ((List<Integer>) indexes.get(merkspiel)).indexOf(selected.getInt(merkspiel));
    }
}
