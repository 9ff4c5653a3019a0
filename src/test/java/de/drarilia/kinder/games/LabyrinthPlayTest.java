/*
 * Walks the character through the labyrinth with taps on the overlay, as a child would. The test
 * reads the fragment's private Labyrinth and gets the cell size from the overlay's size. It checks
 * that a tap toward a wall leaves the character in place, then finds a path with a breadth-first
 * search and taps once at each turn and at the goal. The success dialog must not appear before the
 * last tap, and must appear after it.
 */
package de.drarilia.kinder.games;

import static de.drarilia.kinder.GameFlow.currentFragment;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import de.drarilia.kinder.AppStart;
import de.drarilia.kinder.GameFlow;
import de.drarilia.kinder.R;
import de.drarilia.kinder.app.GameContainerActivity;
import de.drarilia.kinder.games.labyrinth.Direction;
import de.drarilia.kinder.games.labyrinth.Labyrinth;
import de.drarilia.kinder.games.labyrinth.LabyrinthGameFragment;
import de.drarilia.kinder.model.GameDefinition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppStart.SCREEN)
public class LabyrinthPlayTest {

    @Test
    public void tapsWalkTheCharacterThroughTheMazeToTheGoal() throws Exception {
        Activity menu = AppStart.startLauncherActivity().get();
        GameContainerActivity game = GameFlow.startGame(menu, GameDefinition.LABYRINTH);
        GameFlow.idleFor(200);
        Labyrinth maze = labyrinth(currentFragment(game));
        ViewGroup overlay = game.findViewById(R.id.labyrinth_overlay);
        View player = game.findViewById(R.id.labyrinth_character);
        // Cell size in pixels is the overlay size divided by the maze's columns or rows; for
        // example, 1000 px over 10 columns gives 100 px. Integer division drops the rest, so a
        // cell of 0 fails the assert.
        int cellW = overlay.getWidth() / maze.getWidth();
        int cellH = overlay.getHeight() / maze.getHeight();
        assertTrue(cellW > 0 && cellH > 0);

        // A tap into a wall's direction does not move the character.
        int startX = (int) player.getX() / cellW;
        // This check runs only when a wall lies to the left and a cell exists there; otherwise it
        // is skipped.
        if (!maze.canMove(Direction.LEFT, startX, 0) && startX > 0) {
            tap(overlay, (startX - 1) * cellW + cellW / 2, cellH / 2);
            GameFlow.idleFor(400);
            assertTrue((int) player.getX() / cellW == startX);
        }

        // The goal is in the last row, at the column findExitX returns when given height - 2.
        List<int[]> path = solve(maze, startX, 0, maze.findExitX(maze.getHeight() - 2), maze.getHeight() - 1);
        for (int[] stop : corners(path)) {
            tap(overlay, stop[0] * cellW + cellW / 2, stop[1] * cellH + cellH / 2);
            // The wait grows with the maze: 300 ms for each column plus each row, plus 200 ms. An
            // 8 x 10 maze gives 300 x 18 + 200 = 5600 ms.
            GameFlow.idleFor(300L * (maze.getWidth() + maze.getHeight()) + 200);
            // A reference comparison: only the path's last cell, which corners always ends with,
            // may end the game.
            if (stop != path.get(path.size() - 1)) {
                assertNull(GameFlow.latestDialog());
            }
        }
        assertNotNull(GameFlow.latestDialog());
    }

    private static Labyrinth labyrinth(LabyrinthGameFragment fragment) throws Exception {
        Field field = LabyrinthGameFragment.class.getDeclaredField("labyrinth");
        field.setAccessible(true);
        return (Labyrinth) field.get(fragment);
    }

    /**
     * Breadth-first search over the cells; the cells from start to goal.
     */
    private static List<int[]> solve(Labyrinth maze, int sx, int sy, int gx, int gy) {
        Map<Integer, Integer> from = new HashMap<>();
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        int w = maze.getWidth();
        from.put(sx + sy * w, -1);
        queue.add(sx + sy * w);
        while (!queue.isEmpty()) {
            int cell = queue.poll();
            for (Direction d : Direction.values()) {
                int x = cell % w, y = cell / w;
                if (maze.canMove(d, x, y)) {
                    int next = (x + d.getXDir()) + (y + d.getYDir()) * w;
                    if (x + d.getXDir() >= 0 && x + d.getXDir() < w && y + d.getYDir() >= 0 && y + d.getYDir() < maze.getHeight()
                            && !from.containsKey(next)) {
                        from.put(next, cell);
                        queue.add(next);
                    }
                }
            }
        }
        List<int[]> path = new ArrayList<>();
        for (Integer cell = gx + gy * w; cell != -1; cell = from.get(cell)) {
            path.add(0, new int[]{cell % w, cell / w});
        }
        return path;
    }

    /**
     * The cells where the path turns, and its end: one tap each.
     */
    private static List<int[]> corners(List<int[]> path) {
        List<int[]> stops = new ArrayList<>();
        for (int i = 1; i < path.size(); i++) {
            boolean last = i == path.size() - 1;
            if (last || (path.get(i - 1)[0] != path.get(i + 1)[0] && path.get(i - 1)[1] != path.get(i + 1)[1])) {
                stops.add(path.get(i));
            }
        }
        return stops;
    }

    /**
     * A down event, then an up event 10 ms later at the same point, in the overlay's own
     * coordinates.
     */
    private static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
    }
}
