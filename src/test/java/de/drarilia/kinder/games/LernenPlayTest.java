/*
 * Plays Tiere lernen and Farben lernen, which both run on LernenGameFragment. In both games,
 * tapping the sound button enables four cards, and the right card is the one whose tag equals the
 * fragment's usedImageSoundPair. The Tiere test taps a wrong card first and checks that the same
 * fragment and card stay afterwards. The Farben test checks the button's drawn colour on a written
 * screenshot. Both then play a level through playLevel.
 */
package de.drarilia.kinder.games;

import static de.drarilia.kinder.GameFlow.currentFragment;
import static de.drarilia.kinder.GameFlow.idle;
import static de.drarilia.kinder.GameFlow.latestDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.TextView;

import de.drarilia.kinder.AppStart;
import de.drarilia.kinder.GameFlow;
import de.drarilia.kinder.R;
import de.drarilia.kinder.app.GameContainerActivity;
import de.drarilia.kinder.app.KinderApp;
import de.drarilia.kinder.model.GameDefinition;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppStart.SCREEN)
public class LernenPlayTest {

    /**
     * The four answer cards, searched by tag to find the right one or a wrong one.
     */
    private static final int[] CARDS = {R.id.card0, R.id.card1, R.id.card2, R.id.card3};

    private Activity menu;

    @Before
    public void startMenu() {
        menu = AppStart.startLauncherActivity().get();
    }

    @Test
    public void tiereLernenLevelWithAWrongCardAndNoTargetTwice() {
        GameContainerActivity game = startFromMenu(GameDefinition.TIERE_LERNEN);
        LernenGameFragment round = currentFragment(game);
        assertEquals("Hören", ((TextView) game.findViewById(R.id.tvCenterBottom)).getText().toString());

        // The cards stay disabled until the sound has been played.
        for (int card : CARDS) {
            assertFalse(game.findViewById(card).isEnabled());
        }
        game.findViewById(R.id.button).performClick();
        for (int card : CARDS) {
            assertTrue(game.findViewById(card).isEnabled());
        }
        // The first card whose tag is not the target; the test fails if all four show it.
        View wrong = cardNotOf(game, round.usedImageSoundPair);
        Object wrongTag = wrong.getTag();
        wrong.performClick();
        Dialog failed = latestDialog();
        assertNotNull(failed);
        failed.findViewById(R.id.button_ok).performClick();
        idle();
        // Same fragment and the same tag object: after a wrong answer the round is neither
        // replaced nor dealt again.
        assertSame(round, currentFragment(game));
        assertSame(wrongTag, wrong.getTag());

        playLevel(game, GameDefinition.TIERE_LERNEN);
    }

    @Test
    public void farbenLernenLevelWithTheButtonInTheTargetColour() throws Exception {
        GameContainerActivity game = startFromMenu(GameDefinition.FARBEN_LERNEN);
        LernenGameFragment round = currentFragment(game);
        assertEquals("Welche Farbe?", ((TextView) game.findViewById(R.id.tvCenterBottom)).getText().toString());
        // The button takes the colour of the target's folder.
        String colour = round.usedImageSoundPair.imageFileName.split("/")[2];
        int expected = game.getColor(game.getResources().getIdentifier("farben_lernen_" + colour, "color", game.getPackageName()));
        // As drawn in the window: the button's right part, beside the text, in the target colour.
        View button = game.findViewById(R.id.button);
        int[] at = new int[2];
        button.getLocationInWindow(at);
        Bitmap screen = BitmapFactory.decodeFile(AppStart.writeScreen(game, "farben_lernen").getPath());
        // Samples the pixel 24 px in from the button's right edge, at half its height. The
        // position is in window coordinates from getLocationInWindow, matching the screenshot.
        assertEquals(expected, screen.getPixel(at[0] + button.getWidth() - 24, at[1] + button.getHeight() / 2));
        playLevel(game, GameDefinition.FARBEN_LERNEN);
    }

    private GameContainerActivity startFromMenu(GameDefinition definition) {
        GameContainerActivity preview = GameFlow.openPreview(menu, definition).get();
        preview.findViewById(R.id.button_startGame).performClick();
        return GameFlow.startNext(preview).get();
    }

    /**
     * Three right rounds: the level is stored, and no target comes twice.
     */
    private static void playLevel(GameContainerActivity game, GameDefinition definition) {
        Set<String> targets = new HashSet<>();
        for (int r = 0; r < 3; r++) {
            LernenGameFragment round = currentFragment(game);
            assertTrue(targets.add(round.usedImageSoundPair.soundFileName));
            game.findViewById(R.id.button).performClick();
            View right = null;
            for (int card : CARDS) {
                // No break, so if several cards matched, the last would be tapped.
                if (round.usedImageSoundPair.equals(game.findViewById(card).getTag())) {
                    right = game.findViewById(card);
                }
            }
            right.performClick();
            Dialog dialog = latestDialog();
            assertNotNull(dialog);
            dialog.findViewById(R.id.button_ok).performClick();
            idle();
        }
        assertEquals(1, KinderApp.getInstance().getGames().get(definition.ordinal()).getLevel());
    }

    private static View cardNotOf(GameContainerActivity game, Object target) {
        for (int card : CARDS) {
            if (!target.equals(game.findViewById(card).getTag())) {
                return game.findViewById(card);
            }
        }
        throw new AssertionError("all cards show the target");
    }
}
