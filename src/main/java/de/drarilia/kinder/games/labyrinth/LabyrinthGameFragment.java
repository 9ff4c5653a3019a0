/*
 * Runs a labyrinth round: picks an unused maze image for the current level, turns it into a
 * Labyrinth, and moves a character cell by cell toward the goal in response to taps. Setup waits
 * for two layouts in order. First the labyrinth view, whose cell offsets set the overlay margins.
 * Then the overlay, whose size fixes the cell size used to place the player and goal. Taps fill a
 * queue of single-cell steps; executePlayerMovement drains it one animation at a time, leaving
 * footprints, and ends the round when the player's cell equals the goal's.
 */
package de.drarilia.kinder.games.labyrinth;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import de.elvivio.animation.AnimationFinishListener;
import de.drarilia.kinder.R;
import de.drarilia.kinder.games.LevelsAndRoundsPlus3GameFragment;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Random;

public class LabyrinthGameFragment extends LevelsAndRoundsPlus3GameFragment {
    private LabyrinthView labyrinthView;
    private RelativeLayout labyrinthOverlay;
    private View player;
    private View goal;
    /**
     * Pending single-cell steps; replaced on every tap.
     */
    private Queue<Direction> playerMovementQueue;
    /**
     * True while a chain of step animations runs, so a new tap refills the queue instead of
     * starting a second chain.
     */
    private boolean isPlayerMoving;

    private Labyrinth labyrinth;
    /**
     * One footprint view per cell, indexed x + y * cell width, created lazily.
     */
    private View[] labyrinthObjects;
    /**
     * Direction of the last step; read for sprite switching and footprint rotation, and updated in
     * leaveFootprints.
     */
    private Direction lastDirection = Direction.DOWN;
    private boolean isLeftFoot;
    private String labyrinthFilename;

    @Override
    protected View createGameView() {
        return wrappedInflater.inflate(R.layout.game_labyrinth, null, false);
    }

    @Override
    protected void prepareAndStartGame() {
        try {
            labyrinthFilename = getPickedLabyrinthFilename();
            InputStream stream = getContext().getAssets().open(labyrinthFilename);
            labyrinth = createLabyrinth(BitmapFactory.decodeStream(stream));
            stream.close();
        } catch (final IOException e) {
            throw new RuntimeException(e);
        }

        labyrinthView = findViewById(R.id.labyrinth);
        labyrinthOverlay = findViewById(R.id.labyrinth_overlay);
        player = findViewById(R.id.labyrinth_character);
        goal = findViewById(R.id.labyrinth_goal);
        playerMovementQueue = new LinkedList<>();
        // Sized in cells, matching the index used by leaveFootprints.
        labyrinthObjects = new View[labyrinth.getWidth() * labyrinth.getHeight()];
        // Cell sizes are only known after layout, so placement waits for it.
        onLayouted(labyrinthView, this::onLabyrinthLayouted);
        labyrinthView.setLabyrinth(labyrinth);
        // Returning true claims the whole gesture, so ACTION_UP arrives; only the release triggers
        // movement.
        labyrinthOverlay.setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                onClickLabyrinth(event.getX(), event.getY());
            }
            return true;
        });
    }

    private void onClickLabyrinth(final float posX, final float posY) {
        // Clamps the touch into the overlay so the target cell index stays within the grid.
        final float x = Math.max(0, Math.min(posX, labyrinthOverlay.getWidth() - 1));
        final float y = Math.max(0, Math.min(posY, labyrinthOverlay.getHeight() - 1));
        // A new tap drops the pending steps, but a step that is already animating still finishes;
        // a tap on the player's own cell therefore just stops the walk.
        playerMovementQueue.clear();

        // calculate direction and offset
        final int playerX = (int) player.getX();
        final int playerY = (int) player.getY();
        // getX includes the translation, so these are the player's current cell indices.
        final int startCellX = playerX / getCellWidth();
        final int startCellY = playerY / getCellHeight();
        final int endCellX = (int) x / getCellWidth();
        final int endCellY = (int) y / getCellHeight();
        if (startCellX == endCellX && startCellY == endCellY) return;

        int offset;
        Direction direction;
        final float dX = x - (playerX + player.getWidth() / 2);
        final float dY = y - (playerY + player.getHeight() / 2);
        // Moves along one axis only, the one with the larger distance from the player's center:
        // with 100 px cells and the center at (50, 50), a tap at (350, 120) gives dX 300 and dY
        // 70, so RIGHT by 3 cells.
        if (Math.abs(dX) > Math.abs(dY)) {
            // left-right
            offset = Math.abs(endCellX - startCellX);
            direction = dX > 0 ? Direction.RIGHT : Direction.LEFT;
        } else {
            // top-bottom
            offset = Math.abs(endCellY - startCellY);
            direction = dY > 0 ? Direction.DOWN : Direction.UP;
        }

        // Shortens the walk so it stops before the first wall.
        offset = labyrinth.move(offset, direction, startCellX, startCellY);

        // fill movement buffer
        for (int i = 0; i < offset; i++) {
            playerMovementQueue.add(direction);
        }

        if (!isPlayerMoving) {
            executePlayerMovement();
        }
    }

    private void executePlayerMovement() {
        // Checked before the queue, so arriving on the goal with the last step ends the round; the
        // file joins the used list so it is not picked again.
        if (playerHasReachedGoal()) {
            final var existingFiles = new ArrayList<>(getUsedFiles());
            existingFiles.add(labyrinthFilename);
            finishRound(true, existingFiles);
            return;
        }

        // No steps remain, so the walking animation stops.
        if (playerMovementQueue.isEmpty()) {
            ((AnimationDrawable) player.getBackground()).stop();
            isPlayerMoving = false;
            return;
        }

        if (!isPlayerMoving) {
            ((AnimationDrawable) player.getBackground()).start();
            isPlayerMoving = true;
        }
        final Direction direction = playerMovementQueue.poll();

        // Switches the sprite only on turns into or out of UP: the back view for UP, the front
        // view when leaving UP; other turns keep the current drawable.
        if (direction != lastDirection) {
            final int characterDrawable = direction == Direction.UP ? R.drawable.kaesefuss_character_back
                    : lastDirection == Direction.UP ? R.drawable.kaesefuss_character_front
                    : 0;
            if (characterDrawable != 0) {
                player.setBackgroundResource(characterDrawable);
                ((AnimationDrawable) player.getBackground()).start();
            }
        }

        final int prevX = (int) player.getTranslationX(), prevY = (int) player.getTranslationY();
        final int offsetX = direction.getXDir() * getCellWidth();
        final int offsetY = direction.getYDir() * getCellHeight();
        // The view jumps to its new place at once, and the animation, starting at minus the
        // offset, slides it there visually; the next step reads the updated translation.
        player.setTranslationX(prevX + offsetX);
        player.setTranslationY(prevY + offsetY);
        Animation anim = new TranslateAnimation(-offsetX, 0, -offsetY, 0);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            anim.setDuration(300);
        }
        anim.setInterpolator(new LinearInterpolator());
        anim.setAnimationListener(new AnimationFinishListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // Chains the next step, or the stop and goal checks, when this one ends.
                executePlayerMovement();
            }
        });
        player.startAnimation(anim);
        // Must run after the sprite check, because it overwrites lastDirection.
        leaveFootprints(prevX / getCellWidth(), prevY / getCellHeight(), direction);
    }

    private boolean playerHasReachedGoal() {
        // Dividing translations by the cell size gives cell indices.
        final int playerCellX = (int) player.getTranslationX() / getCellWidth();
        final int playerCellY = (int) player.getTranslationY() / getCellHeight();
        final int goalCellX = (int) goal.getTranslationX() / getCellWidth();
        final int goalCellY = (int) goal.getTranslationY() / getCellHeight();
        return playerCellX == goalCellX && playerCellY == goalCellY;
    }

    private void onLabyrinthLayouted() {
        onLayouted(labyrinthOverlay, this::onLabyrinthOverlayLayouted);
        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) labyrinthOverlay.getLayoutParams();
        // Insets the overlay on both sides by the cell offsets the labyrinth view reports, so
        // overlay coordinates start at the first cell.
        params.setMargins(labyrinthView.getCellsXOffset(), labyrinthView.getCellsYOffset(),
                labyrinthView.getCellsXOffset(), labyrinthView.getCellsYOffset());
        labyrinthOverlay.setLayoutParams(params);
    }

    private void onLabyrinthOverlayLayouted() {
        final int cellWidth = getCellWidth(), cellHeight = getCellHeight();
        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(cellWidth, cellHeight);

        // position player
        player.setLayoutParams(params);
        // The player starts in row 0 at the entrance column; its Y translation stays at its
        // default.
        player.setTranslationX(labyrinth.findEntranceX() * cellWidth);
        goal.setLayoutParams(params);
        // The exit is searched on the last maze row, getHeight() - 2, and the goal sits one row
        // lower, in the open row that createLabyrinth pads below the image.
        goal.setTranslationX(labyrinth.findExitX(labyrinth.getHeight() - 2) * cellWidth);
        goal.setTranslationY((labyrinth.getHeight() - 1) * cellHeight);
    }

    private int getCellWidth() {
        // Integer division leaves leftover pixels unused, and the result is zero before the
        // overlay is laid out.
        return labyrinthOverlay.getWidth() / labyrinth.getWidth();
    }

    private int getCellHeight() {
        return labyrinthOverlay.getHeight() / labyrinth.getHeight();
    }

    private void leaveFootprints(final int prevX, final int prevY, final Direction movementDir) {
        // Skips positions outside the grid.
        if (prevX < 0 || prevX >= labyrinth.getWidth() || prevY < 0 || prevY >= labyrinth.getHeight()) {
            return;
        }

        View footprint = labyrinthObjects[prevX + prevY * labyrinth.getWidth()];
        if (footprint == null) {
            footprint = new View(getContext());
            labyrinthObjects[prevX + prevY * labyrinth.getWidth()] = footprint;
            final int cellWidth = getCellWidth(), cellHeight = getCellHeight();
            footprint.setTranslationX(prevX * cellWidth);
            footprint.setTranslationY(prevY * cellHeight);
            labyrinthOverlay.addView(footprint, new RelativeLayout.LayoutParams(cellWidth, cellHeight));
            // Keeps the player drawn above the new footprint.
            player.bringToFront();
        }

        isLeftFoot = !isLeftFoot;
        int drawable;
        // A cell gets a left or right foot print, alternating each step, unless it already shows
        // one or the step reverses the last; otherwise it gets crumbs.
        if (!"foot".equals(footprint.getTag()) && movementDir.opposite() != lastDirection) {
            drawable = isLeftFoot ? R.drawable.kaesefuss_game_foot_left : R.drawable.kaesefuss_game_foot_right;
            footprint.setTag("foot");
        } else {
            drawable = Math.random() > 0.5 ? R.drawable.kaesefuss_game_crumbs_01 : R.drawable.kaesefuss_game_crumbs_02;
            footprint.setTag("crumbs");
        }
        footprint.setBackgroundResource(drawable);
        // Averages the old and new angles: turning from DOWN (180) to RIGHT (90) gives 135 for the
        // corner. Across 0 the half-way angle lies on the other side: LEFT (270) and UP (0) give
        // 315.
        final float rotation = (movementDir.getRotation() + lastDirection.getRotation()) / 2
                + (Math.abs(movementDir.getRotation() - lastDirection.getRotation()) > 180 ? 180 : 0);
        // Updated only after the rotation has used the old value.
        lastDirection = movementDir;
        footprint.setRotation(rotation);
    }

    private static void onLayouted(final View view, final Runnable setup) {
        // One-shot: the listener removes itself before running setup, so setup runs on the first
        // layout only.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                setup.run();
            }
        });
    }

    private static Labyrinth createLabyrinth(final Bitmap bitmap) {
        final int width = bitmap.getWidth(), height = bitmap.getHeight();
        final int[] colors = new int[width * height];
        bitmap.getPixels(colors, 0, width, 0, 0, width, height);
        // Two extra rows stay false, as open pixels below the image: a 21 px tall image gives 23
        // rows and 11 cell rows instead of 10, the last one holding the goal.
        final boolean[] pixels = new boolean[width * (height + 2)];
        for (int i = 0; i < colors.length; i++) {
            // Only exact opaque black counts as wall.
            pixels[i] = colors[i] == Color.BLACK;
        }
        return new Labyrinth(pixels, width);
    }

    private String getPickedLabyrinthFilename() throws IOException {
        final String assetFolder = "labyrinth/" + (getLevel() + 1);
        final String[] files = getContext().getAssets().list(assetFolder);
        final List<String> candidates = new ArrayList<>();
        for (String file : files) {
            candidates.add(assetFolder + "/" + file);
        }
        // Candidate paths have the same folder/file form as labyrinthFilename, so finished files
        // are removed; with none left, nextInt throws.
        candidates.removeAll(getUsedFiles());
        return candidates.get((new Random()).nextInt(candidates.size()) % candidates.size());
    }
}
