/*
 * Robolectric tests play the counting game from its preview through all five levels. They check
 * level buttons, dialogs, stored progress and state kept across recreation. Each round, the test
 * counts the image cards shown in container_rows and clicks the number button whose label matches,
 * or a different one to answer wrongly. Progress is shared through the app's games list in
 * KinderApp, indexed by the game's enum ordinal: the helpers at the end write it before a preview
 * opens and read it after dialogs.
 */
package de.drarilia.kinder.games;

import static de.drarilia.kinder.GameFlow.currentFragment;
import static de.drarilia.kinder.GameFlow.idle;
import static de.drarilia.kinder.GameFlow.latestDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.drarilia.kinder.AppStart;
import de.drarilia.kinder.GameFlow;
import de.drarilia.kinder.R;
import de.drarilia.kinder.app.GameContainerActivity;
import de.drarilia.kinder.app.KinderApp;
import de.drarilia.kinder.model.GameDefinition;
import de.drarilia.kinder.preview.GamePreviewFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppStart.SCREEN)
public class ZahlenLernenPlayTest {

    /**
     * Set anew before every test, so each test opens its previews from a fresh launcher activity.
     */
    private Activity menu;

    @Before
    public void startMenu() {
        menu = AppStart.startLauncherActivity().get();
    }

    @Test
    public void previewShowsTitleAnimalsAndLevelProgress() {
        // Written before the preview opens. The loop below then expects levels 0 to 2 enabled and
        // levels 0 and 1 activated, that is, enabled when i <= stored and activated when i <
        // stored.
        setStoredLevel(2);
        GameContainerActivity preview = GameFlow.openPreview(menu, GameDefinition.ZAHLEN_LERNEN).get();
        assertTrue(currentFragment(preview) instanceof GamePreviewFragment);
        assertEquals("Zahlen Lernen", ((TextView) preview.findViewById(R.id.toolbar_title)).getText().toString());
        // 600 ms of looper time so the animal animation has started and the speech bubble is
        // showing before it is checked.
        GameFlow.idleFor(600);
        assertNotNull(preview.findViewById(R.id.animalRight).getAnimation());
        assertEquals(View.VISIBLE, preview.findViewById(R.id.speechbubble).getVisibility());
        // The bubble text sits over its image as the ratio strings say (0.1, 0.15, 0.8, 0.6).
        View bubble = preview.findViewById(R.id.speech_bubble_image);
        ViewGroup.MarginLayoutParams text = (ViewGroup.MarginLayoutParams) preview.findViewById(R.id.preview_speech_bubble_text).getLayoutParams();
        // With a bubble image measured 500 wide, the text is expected at 400 wide with a 50 left
        // margin.
        assertEquals((int) (0.8f * bubble.getMeasuredWidth()), text.width);
        assertEquals((int) (0.1f * bubble.getMeasuredWidth()), text.leftMargin);
        assertEquals((int) (0.15f * bubble.getMeasuredHeight()), text.topMargin);

        ViewGroup levels = preview.findViewById(R.id.container_buttons);
        assertEquals(5, levels.getChildCount());
        for (int i = 0; i < 5; i++) {
            View level = levels.getChildAt(i);
            assertEquals("level " + i, i <= 2, level.isEnabled());
            assertEquals("level " + i, i < 2, level.isActivated());
        }
        preview.findViewById(R.id.toolbar_back).performClick();
        assertTrue(preview.isFinishing());
    }

    @Test
    public void lockedLevelDoesNotStartAndOpenLevelStartsOnce() {
        GameContainerActivity preview = GameFlow.openPreview(menu, GameDefinition.ZAHLEN_LERNEN).get();
        ViewGroup levels = preview.findViewById(R.id.container_buttons);
        // Level index 3 is not opened by the stored level here, so tapping it must record no
        // started activity.
        tap(levels.getChildAt(3));
        assertNull(shadowOf(preview).getNextStartedActivity());

        tap(levels.getChildAt(0));
        tap(levels.getChildAt(0));
        // Each get removes the entry it returns, so a null on the second call shows the double tap
        // on level 0 started exactly one game.
        assertNotNull(shadowOf(preview).getNextStartedActivityForResult());
        assertNull(shadowOf(preview).getNextStartedActivityForResult());
    }

    @Test
    public void wrongAnswerKeepsTheRoundAndRightAnswersPlayThroughAllLevelsBackToTheMenu() {
        ActivityController<GameContainerActivity> previewController = GameFlow.openPreview(menu, GameDefinition.ZAHLEN_LERNEN);
        GameContainerActivity preview = previewController.get();
        preview.findViewById(R.id.button_startGame).performClick();
        GameContainerActivity game = GameFlow.startNext(preview).get();
        // Clears earlier log entries so the first Analytics entry read below comes from the wrong
        // answer.
        ShadowLog.clear();

        // A wrong answer: the round-failed dialog, the same round goes on.
        ZahlenLernenGameFragment round = currentFragment(game);
        int shown = countPictures(game);
        // Picks a number that is surely not the count: 2 when one picture is shown, otherwise 1.
        numberButton(game, shown == 1 ? 2 : 1).performClick();
        Dialog failed = latestDialog();
        assertNotNull(failed);
        failed.findViewById(R.id.button_ok).performClick();
        // Same fragment instance after the dialog: the failed round was not replaced.
        assertTrue(currentFragment(game) == round);
        assertTrue(ShadowLog.getLogsForTag("Analytics").get(0).msg.contains("Falsch"));

        // Five levels of three rounds each. The round marker at index r must be selected, and the
        // shown level number is level + 1.
        for (int level = 0; level < 5; level++) {
            for (int r = 0; r < 3; r++) {
                assertEquals(String.valueOf(level + 1), ((TextView) game.findViewById(R.id.text_levelNumber)).getText().toString());
                ViewGroup markers = game.findViewById(R.id.container_rounds);
                assertTrue(markers.getChildAt(r).isSelected());
                // The right answer is the number of pictures counted on screen.
                numberButton(game, countPictures(game)).performClick();
                Dialog dialog = latestDialog();
                assertNotNull("level " + level + " round " + r, dialog);
                // The first two dialogs of a level only continue the round.
                if (r < 2) {
                    dialog.findViewById(R.id.button_ok).performClick();
                } else if (level < 4) {
                    // The third dialog has already stored the finished level. After level index 0
                    // the stored level is 1 and the button reads "Level 2".
                    assertEquals(level + 1, storedLevel());
                    assertEquals("Level " + (level + 2), ((TextView) dialog.findViewById(R.id.button_ok)).getText().toString());
                    dialog.findViewById(R.id.button_ok).performClick();
                } else {
                    // After the last level, the stored level is 5 and one app rating goal has been
                    // counted.
                    assertEquals(5, storedLevel());
                    assertEquals(1, KinderApp.getInstance().getAppRatingGoals());
                    dialog.findViewById(R.id.button_ok).performClick();
                }
                // Runs posted work so the next round's views exist before pictures are counted
                // again.
                idle();
            }
        }
        // The finished game returns RESULT_OK. Handing that result to the preview makes it finish
        // with RESULT_OK as well.
        assertTrue(game.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(game).getResultCode());
        GameFlow.returnResult(game, preview);
        assertTrue(preview.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());

        // The progress survives a new start of the preview: all levels done.
        GameContainerActivity again = GameFlow.openPreview(menu, GameDefinition.ZAHLEN_LERNEN).get();
        ViewGroup levels = again.findViewById(R.id.container_buttons);
        for (int i = 0; i < 5; i++) {
            assertTrue(levels.getChildAt(i).isActivated());
        }
    }

    @Test
    public void levelDialogBackReturnsToTheMenuAndCloseReturnsToThePreview() {
        // Stored level 4: child 1 replays a finished level rather than the open one.
        setStoredLevel(4);
        GameContainerActivity preview = GameFlow.openPreview(menu, GameDefinition.ZAHLEN_LERNEN).get();
        ((ViewGroup) preview.findViewById(R.id.container_buttons)).getChildAt(1).performClick();
        GameContainerActivity game = GameFlow.startNext(preview).get();
        for (int r = 0; r < 3; r++) {
            numberButton(game, countPictures(game)).performClick();
            Dialog dialog = latestDialog();
            (r < 2 ? dialog.findViewById(R.id.button_ok) : dialog.findViewById(R.id.button_back)).performClick();
            idle();
        }
        // Replaying level 2 unlocks nothing; the stored level stays 4.
        assertEquals(4, storedLevel());
        assertTrue(game.isFinishing());

        GameContainerActivity second = GameFlow.openPreview(menu, GameDefinition.ZAHLEN_LERNEN).get();
        second.findViewById(R.id.button_startGame).performClick();
        GameContainerActivity game2 = GameFlow.startNext(second).get();
        // The start button opens the level at the stored index, shown 1-based as "5".
        assertEquals("5", ((TextView) game2.findViewById(R.id.text_levelNumber)).getText().toString());
        game2.findViewById(R.id.toolbar_close).performClick();
        assertTrue(game2.isFinishing());
        // After a toolbar close, the returned result must leave the preview open.
        GameFlow.returnResult(game2, second);
        assertFalse(second.isFinishing());
        // The preview is unlocked again.
        second.findViewById(R.id.button_startGame).performClick();
        // A recorded start after returning shows the start button accepts clicks again.
        assertNotNull(shadowOf(second).getNextStartedActivityForResult());
    }

    @Test
    public void aRecreatedGameKeepsItsRound() {
        GameContainerActivity preview = GameFlow.openPreview(menu, GameDefinition.ZAHLEN_LERNEN).get();
        preview.findViewById(R.id.button_startGame).performClick();
        // The controller is kept so its lifecycle can be driven below.
        ActivityController<GameContainerActivity> game = GameFlow.startNext(preview);
        numberButton(game.get(), countPictures(game.get())).performClick();
        // One won round, so a recreated activity must show round two.
        latestDialog().findViewById(R.id.button_ok).performClick();
        idle();
        // The system destroys the activity and builds it again from its saved state.
        Bundle state = new Bundle();
        // The saved state is taken from the first activity, and a new activity with the same
        // intent is built from it.
        game.saveInstanceState(state).pause().stop().destroy();
        GameContainerActivity again = Robolectric.buildActivity(GameContainerActivity.class, game.getIntent()).setup(state).get();
        idle();
        // Marker 1 selected means the second round survived recreation.
        assertTrue(((ViewGroup) again.findViewById(R.id.container_rounds)).getChildAt(1).isSelected());
    }

    /**
     * Sends a real down and up pair 10 ms apart at (1, 1) in the view, then runs posted work so
     * the effects of the tap are visible.
     */
    private static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    /**
     * Sums the children of every row. Each child must hold an image_card ImageView, so the total
     * is the count a child would give.
     */
    private static int countPictures(Activity game) {
        ViewGroup rows = game.findViewById(R.id.container_rows);
        int pictures = 0;
        for (int i = 0; i < rows.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                assertTrue(row.getChildAt(j).findViewById(R.id.image_card) instanceof ImageView);
                pictures++;
            }
        }
        return pictures;
    }

    private static View numberButton(Activity game, int number) {
        ViewGroup buttons = game.findViewById(R.id.container_buttons);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            ViewGroup button = (ViewGroup) buttons.getChildAt(i);
            // Matches on the text of the first child of each button, compared with the decimal
            // string of the number.
            if (((TextView) button.getChildAt(0)).getText().toString().equals(String.valueOf(number))) {
                return button;
            }
        }
        // Fails the test when no button shows that number.
        throw new AssertionError("no button " + number);
    }

    private static void setStoredLevel(int level) {
        KinderApp app = KinderApp.getInstance();
        java.util.List<de.drarilia.kinder.model.Game> games = app.getGames();
        // The changed list is passed back to setGames, so the new level is stored in the app and
        // not only in the local list.
        games.get(GameDefinition.ZAHLEN_LERNEN.ordinal()).setLevel(level);
        app.setGames(games);
    }

    private static int storedLevel() {
        // Reads the same entry of the games list that setStoredLevel writes.
        return KinderApp.getInstance().getGames().get(GameDefinition.ZAHLEN_LERNEN.ordinal()).getLevel();
    }
}
