/*
 * Wraps a black-and-white pixel grid in which cells sit at odd pixel coordinates and the even
 * pixels between them are walls or openings. move walks cell by cell, checking each in-between
 * pixel. canMove and the entrance and exit searches build on it.
 */
package de.drarilia.kinder.games.labyrinth;

public class Labyrinth {
    /**
     * Row-major; true marks a wall.
     */
    private final boolean[] pixels;
    private final int width;

    public Labyrinth(boolean[] pixels, int width) {
        this.pixels = pixels;
        this.width = width;
    }

    public int move(final int maxCellSteps, final Direction direction, final int startCellX, final int startCellY) {
        final int dX = direction.getXDir();
        final int dY = direction.getYDir();

        // Cell c lies at pixel 2c+1, so moving RIGHT from cell (2, 3) first checks pixel (6, 7),
        // then (8, 7).
        for (int i = 0; i < maxCellSteps; i++) {
            // pixel between the current cell and the next one
            final int pixelX = toPxCoords(startCellX + i * dX) + dX;
            final int pixelY = toPxCoords(startCellY + i * dY) + dY;
            if (pixelX < 0 || pixelY < 0 || pixelY >= getBitmapHeight() || pixelX >= getBitmapWidth() || isWall(pixelX, pixelY)) {
                return i;
            }
        }

        // No wall or grid edge was hit, so the full requested count is returned; otherwise the
        // loop returns the steps taken before one.
        return maxCellSteps;
    }

    public boolean canMove(final Direction direction, final int startCellX, final int startCellY) {
        return move(1, direction, startCellX, startCellY) == 1;
    }

    public int findEntranceX() {
        for (int i = 0; i < getWidth(); i++) {
            // Looks for an opening in the top pixel row, above cell row 0.
            if (canMove(Direction.UP, i, 0)) return i;
        }
        return -1;
    }

    /**
     * maxY is the cell row whose lower edge is checked for an opening.
     */
    public int findExitX(final int maxY) {
        for (int i = 0; i < getWidth(); i++) {
            if (canMove(Direction.DOWN, i, maxY)) return i;
        }
        return -1;
    }

    public int getWidth() {
        // A 21 px wide grid holds (21-1)/2 = 10 cells.
        return toCellCoords(width);
    }

    public int getHeight() {
        return toCellCoords(getBitmapHeight());
    }

    public int getBitmapHeight() {
        return pixels.length / width;
    }

    public int getBitmapWidth() {
        return width;
    }

    public boolean isWall(int x, int y) {
        return pixels[x + y * width];
    }

    private static int toCellCoords(final int coord) {
        return (coord - 1) / 2;
    }

    private static int toPxCoords(final int coord) {
        return coord * 2 + 1;
    }
}
