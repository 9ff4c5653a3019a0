/*
 * Four grid directions in screen coordinates, giving unit x and y steps, a rotation and the
 * reverse direction.
 */
package de.drarilia.kinder.games.labyrinth;

public enum Direction {
    UP, RIGHT, DOWN, LEFT;

    public int getXDir() {
        switch (this) {
            case LEFT:
                return -1;
            case RIGHT:
                return 1;
        }
        return 0;
    }

    public int getYDir() {
        switch (this) {
            // Y grows downward, so UP is -1.
            case UP:
                return -1;
            case DOWN:
                return 1;
        }
        return 0;
    }

    /**
     * Degrees clockwise with UP at 0, the form passed to view rotation.
     */
    public float getRotation() {
        switch (this) {
            case LEFT:
                return 270;
            case RIGHT:
                return 90;

            case DOWN:
                return 180;
        }
        return 0;
    }

    public Direction opposite() {
        switch (this) {
            case LEFT:
                return RIGHT;
            case RIGHT:
                return LEFT;

            case UP:
                return DOWN;
            case DOWN:
                return UP;
        }
        // Unreachable for the four constants.
        return null;
    }
}
