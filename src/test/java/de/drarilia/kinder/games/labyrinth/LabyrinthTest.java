/*
 * Checks a Labyrinth built from a wall grid against its size, its entrance and exit columns and
 * its moves that stop at walls. It then checks that each Direction's opposite negates its step,
 * that UP has a y step of -1 as on screen, and what rotation two directions give. In the grid
 * below, cell column c sits at pixel x 2c+1 and cell row r at pixel y 2r+1.
 */
package de.drarilia.kinder.games.labyrinth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LabyrinthTest {

    /**
     * 2 x 2 cells (5 x 5 pixels): entrance above cell (0,0), a wall between the two top cells,
     * exit below cell (1,1), and the two spare rows the game adds below.
     */
    private static Labyrinth smallMaze() {
        String[] rows = {
                "#.###",
                "#.#.#",
                "#.#.#",
                "#...#",
                "###.#",
                ".....",
                "....."};
        boolean[] pixels = new boolean[5 * rows.length];
        for (int y = 0; y < rows.length; y++) {
            for (int x = 0; x < 5; x++) {
                // '#' becomes a wall pixel, stored row by row at x + y * 5, which matches the
                // width of 5 passed to the constructor.
                pixels[x + y * 5] = rows[y].charAt(x) == '#';
            }
        }
        return new Labyrinth(pixels, 5);
    }

    @Test
    public void movesStopAtWallsAndOpeningsAreFound() {
        Labyrinth maze = smallMaze();
        assertEquals(2, maze.getWidth());
        assertEquals(3, maze.getHeight());
        assertEquals(0, maze.findEntranceX());
        assertEquals(1, maze.findExitX(1));

        // The test expects move to return the number of cells actually gone. Right from (0,0)
        // meets wall pixel (2,1) at once, giving 0. Down from (0,0) gets one cell before the wall
        // at pixel (1,4), although five were asked.
        assertEquals(0, maze.move(1, Direction.RIGHT, 0, 0));
        assertEquals(1, maze.move(5, Direction.DOWN, 0, 0));
        assertEquals(1, maze.move(3, Direction.RIGHT, 0, 1));
        // Cell (1,2) lies in the spare rows at pixel (3,5). Going up, it passes the open pixels
        // (3,4) and (3,2), so both asked cells are reached.
        assertEquals(2, maze.move(2, Direction.UP, 1, 2));
        assertFalse(maze.canMove(Direction.LEFT, 0, 0));
        assertTrue(maze.canMove(Direction.DOWN, 1, 1));
    }

    @Test
    public void directionsPointAndTurnAsTheScreenDoes() {
        for (Direction direction : Direction.values()) {
            assertEquals(-direction.getXDir(), direction.opposite().getXDir());
            assertEquals(-direction.getYDir(), direction.opposite().getYDir());
            assertEquals(direction, direction.opposite().opposite());
        }
        assertEquals(-1, Direction.UP.getYDir());
        assertEquals(90f, Direction.RIGHT.getRotation(), 0f);
        assertEquals(180f, Direction.DOWN.getRotation(), 0f);
    }
}
