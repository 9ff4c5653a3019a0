/*
 * Plays three picture games: Memory, Puzzle and Suchbilder. Pictures load after the views appear,
 * so each test first waits with waitUntil until every image has a drawable. Memory pairs cards by
 * comparing bitmap content with sameAs. Suchbilder finds the target tile because it holds the very
 * Bitmap object shown as the picture to find. Puzzle takes the cell of the piece to place from two
 * private fragment fields.
 */
package de.drarilia.kinder.games;

import static de.drarilia.kinder.GameFlow.currentFragment;
import static de.drarilia.kinder.GameFlow.idle;
import static de.drarilia.kinder.GameFlow.latestDialog;
import static de.drarilia.kinder.GameFlow.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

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

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppStart.SCREEN)
public class PictureGamesPlayTest {

    private Activity menu;

    @Before
    public void startMenu() {
        menu = AppStart.startLauncherActivity().get();
    }

    @Test
    public void memoryPairsThatDifferFlipBackAndAllPairsWinTheRounds() {
        GameContainerActivity game = GameFlow.startGame(menu, GameDefinition.MEMORY);
        for (int round = 0; round < 3; round++) {
            List<View> cards = memoryCards(game);
            // Eight cards per round, so four pairs.
            assertEquals(8, cards.size());
            waitUntil(() -> loaded(cards));
            if (round == 0) {
                View first = cards.get(0);
                // The second card of the failed pair is the first one whose picture differs in
                // pixels from the first card's.
                View other = cards.stream().filter(c -> !picture(c).sameAs(picture(first))).findFirst().get();
                first.performClick();
                GameFlow.idleFor(400);
                other.performClick();
                GameFlow.idleFor(400);
                // The second card shows its front 400 ms after its tap; 1600 ms later both fronts
                // are GONE again.
                assertEquals(View.VISIBLE, other.findViewById(R.id.image_card_front).getVisibility());
                GameFlow.idleFor(1600);
                assertEquals(View.GONE, first.findViewById(R.id.image_card_front).getVisibility());
                assertEquals(View.GONE, other.findViewById(R.id.image_card_front).getVisibility());
            }
            List<View> open = new ArrayList<>(cards);
            while (!open.isEmpty()) {
                View a = open.remove(0);
                // Each card's partner is the first of the remaining cards with an equal picture;
                // removing both ends the loop after four pairs. findFirst().get() throws if a
                // picture has no partner.
                View b = open.stream().filter(c -> picture(c).sameAs(picture(a))).findFirst().get();
                open.remove(b);
                a.performClick();
                GameFlow.idleFor(400);
                b.performClick();
                GameFlow.idleFor(1600);
                GameFlow.idleFor(700);
                // A found pair turns INVISIBLE, keeping its place in the row, 2300 ms after the
                // second tap.
                assertEquals(View.INVISIBLE, a.getVisibility());
            }
            GameFlow.idleFor(700);
            Dialog dialog = latestDialog();
            assertNotNull("round " + round, dialog);
            dialog.findViewById(R.id.button_ok).performClick();
            idle();
        }
        assertEquals(1, KinderApp.getInstance().getGames().get(GameDefinition.MEMORY.ordinal()).getLevel());
    }

    @Test
    public void puzzleWrongCellMarksAndRightCellsWinTheRound() throws Exception {
        GameContainerActivity game = GameFlow.startGame(menu, GameDefinition.PUZZLE);
        PuzzleGameFragment puzzle = currentFragment(game);
        ViewGroup rows = game.findViewById(R.id.container_rows);
        waitUntil(() -> rows.getChildCount() == 2);
        GameFlow.idleFor(1100);
        assertEquals(View.VISIBLE, rows.getVisibility());

        // The cell index where the current piece belongs.
        int piece = currentPiece(puzzle);
        // Cell 1 if the piece belongs in cell 0, otherwise cell 0, so the tapped cell is always
        // wrong.
        View wrong = cell(rows, piece == 0 ? 1 : 0);
        wrong.findViewById(R.id.image_col).performClick();
        // The marker shows at once, the piece to place stays the same, and 600 ms later the marker
        // is INVISIBLE again.
        assertEquals(View.VISIBLE, wrong.findViewById(R.id.marker_frame).getVisibility());
        assertEquals(piece, currentPiece(puzzle));
        GameFlow.idleFor(600);
        assertEquals(View.INVISIBLE, wrong.findViewById(R.id.marker_frame).getVisibility());

        for (int i = 0; i < 4; i++) {
            // currentPiece is read again before each tap, because each right cell brings the next
            // piece; four taps finish the grid.
            cell(rows, currentPiece(puzzle)).findViewById(R.id.image_col).performClick();
            idle();
        }
        // The grid fades out in 500 ms, the round ends 1500 ms later.
        GameFlow.idleFor(2200);
        assertNotNull(latestDialog());
    }

    @Test
    public void suchbilderWrongTileWobblesAndTheTargetWinsTheRound() {
        GameContainerActivity game = GameFlow.startGame(menu, GameDefinition.SUCHBILDER);
        ImageView toFind = game.findViewById(R.id.image_to_find);
        waitUntil(() -> toFind.getDrawable() != null);
        ViewGroup picture = (ViewGroup) game.findViewById(R.id.image_wimmel).getParent();
        // The search picture plus five tiles; the tiles are the children from index 1 on.
        assertEquals(1 + 5, picture.getChildCount());
        waitUntil(() -> {
            for (int i = 1; i < picture.getChildCount(); i++) {
                if (((ImageView) picture.getChildAt(i)).getDrawable() == null) {
                    return false;
                }
            }
            return true;
        });
        Bitmap target = ((BitmapDrawable) toFind.getDrawable()).getBitmap();
        View right = null;
        View wrong = null;
        for (int i = 1; i < picture.getChildCount(); i++) {
            ImageView tile = (ImageView) picture.getChildAt(i);
            // Reference equality: only the target tile shares the Bitmap object shown in
            // image_to_find. If several tiles are wrong, the last one is kept.
            if (((BitmapDrawable) tile.getDrawable()).getBitmap() == target) {
                right = tile;
            } else {
                wrong = tile;
            }
        }
        wrong.performClick();
        GameFlow.idleFor(800);
        // No dialog 800 ms after the wrong tile; after the right tile, the dialog is there 2200 ms
        // later.
        assertNull(latestDialog());
        right.performClick();
        GameFlow.idleFor(2200);
        assertNotNull(latestDialog());
    }

    /**
     * Cards in row-major order: every child of every row of container_rows.
     */
    private static List<View> memoryCards(GameContainerActivity game) {
        List<View> cards = new ArrayList<>();
        ViewGroup rows = game.findViewById(R.id.container_rows);
        for (int r = 0; r < rows.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                cards.add(row.getChildAt(c));
            }
        }
        return cards;
    }

    private static boolean loaded(List<View> cards) {
        for (View card : cards) {
            if (((ImageView) card.findViewById(R.id.image_card)).getDrawable() == null) {
                return false;
            }
        }
        return true;
    }

    private static Bitmap picture(View card) {
        return ((BitmapDrawable) ((ImageView) card.findViewById(R.id.image_card)).getDrawable()).getBitmap();
    }

    /**
     * Row-major lookup, with the column count taken from the first row. With 2 columns, index 3
     * gives row 1, column 1.
     */
    private static View cell(ViewGroup rows, int index) {
        int cols = ((ViewGroup) rows.getChildAt(0)).getChildCount();
        return ((ViewGroup) rows.getChildAt(index / cols)).getChildAt(index % cols);
    }

    @SuppressWarnings("unchecked")
    private static int currentPiece(PuzzleGameFragment puzzle) throws Exception {
        Field indexes = PuzzleGameFragment.class.getDeclaredField("tileIndexes");
        indexes.setAccessible(true);
        Field number = PuzzleGameFragment.class.getDeclaredField("currentPieceNumber");
        number.setAccessible(true);
        return ((List<Integer>) indexes.get(puzzle)).get(number.getInt(puzzle));
    }
}
