/*
 * Runs a pairs-matching round. It lays out a grid of face-down cards four wide, with one row more
 * than the level plus one, and fills it from a shuffled asset directory chosen by level, so that
 * cards come in pairs of equal images. Each card is wrapped in a MemoryCard that owns its flip
 * state and its exit animation. Taps share openCardIndex and the click lock: the first tap records
 * a card, and the second locks input. A delayed runnable then either removes a matching pair or
 * flips both cards back, and afterwards clears the open index and unlocks. The round finishes once
 * every card has been hidden.
 */
package de.drarilia.kinder.games;

import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.view.ViewCompat;

import de.elvivio.animation.AnimationFinishListener;
import de.elvivio.model.Defaulter;
import de.elvivio.task.SafeRunnable;
import de.elvivio.widget.ImageViewLoader;
import de.drarilia.kinder.R;
import de.drarilia.kinder.widget.ViewFlipper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MemoryGameFragment extends LevelsAndRoundsGameFragment {

    /**
     * Cards per row. buildMatrix sizes its array with this value and the click handler maps row
     * and column to a matrix index with it, so each row must hold exactly this many cards.
     */
    private static final int COLUMNS = 4;

    private final Handler mHandler = new Handler();
    /**
     * Index into cards and matrix of the single face-up card that is waiting for its partner, or
     * -1 when no card is open.
     */
    private int openCardIndex = -1;
    /**
     * Cards in row-major order, so a card's position in this list equals its matrix index.
     */
    private List<MemoryCard> cards = new ArrayList<>();

    @Override
    protected View createGameView() {
        return wrappedInflater.inflate(R.layout.game_memory, null, false);
    }

    @Override
    protected void prepareAndStartGame() {
        // Level 0 gives 2 rows of 8 cards (4 pairs), and level 1 gives 3 rows of 12 cards (6
        // pairs).
        final int rows = getLevel() + 2;
        final List<String> matrix = Defaulter.get(buildMatrix(getLevel()));

        ViewGroup rowsContainer = findViewById(R.id.container_rows);
        for (int r = 0; r < rows; r++) {
            rowsContainer.addView(createCardRow(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        }

        cards.clear();
        for (int r = 0; r < rowsContainer.getChildCount(); r++) {
            final ViewGroup row = (ViewGroup) rowsContainer.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                final View cardView = row.getChildAt(c);
                // Row-major index: row 1, column 2 maps to 1 * 4 + 2 = 6, the same slot that
                // buildMatrix filled.
                final int cardIndex = r * COLUMNS + c;
                final MemoryCard memoryCard = new MemoryCard(cardView, r, c);

                cards.add(memoryCard);

                final ImageView img = cardView.findViewById(R.id.image_card);
                final String imageName = matrix.get(cardIndex);
                new ImageViewLoader(this, img, imageName, getContext()).setAnimated(false).load();

                cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap is ignored if it hits the already open card, comes while a
                        // comparison is pending, or lands on a card still mid-flip, so at most two
                        // cards are face up at a time.
                        if (cardIndex == openCardIndex) return;
                        if (getClickLock()) return;
                        if (cards.get(cardIndex).isFlipping()) return;

                        cards.get(cardIndex).toggle();

                        // A second card was turned: lock input and compare the two image paths
                        // after 1500 ms, so the player can see both faces first.
                        if (openCardIndex >= 0) {
                            setClickLock(true);
                            if (matrix.get(openCardIndex).equals(matrix.get(cardIndex))) {
                                mHandler.postDelayed(new SafeRunnable() {
                                    public void safeRun() {
                                        // hide marks each card hidden at once, so the check posted
                                        // below sees both cards as removed even before their
                                        // animations end.
                                        cards.get(cardIndex).hide();
                                        cards.get(openCardIndex).hide();
                                        mHandler.postDelayed(new SafeRunnable() {
                                            @Override
                                            public void safeRun() {
                                                if (allPairsFound()) {
                                                    finishRound(true, null);
                                                }
                                            }
                                        }, 600);
                                        // The reset and unlock run right after hide and before the
                                        // delayed all-pairs check, so the player may tap again
                                        // during those 600 ms.
                                        openCardIndex = -1;
                                        setClickLock(false);
                                    }
                                }, 1500);
                            } else {
                                // not the same pair
                                mHandler.postDelayed(new SafeRunnable() {
                                    public void safeRun() {
                                        cards.get(cardIndex).toggle();
                                        cards.get(openCardIndex).toggle();
                                        openCardIndex = -1;
                                        setClickLock(false);
                                    }
                                }, 1500);
                            }
                        } else {
                            // First card of a pair: remember it and leave input unlocked.
                            openCardIndex = cardIndex;
                        }
                    }
                });
            }
        }
    }

    /**
     * Relies on hide setting its flag immediately; any card not yet hidden means the round goes
     * on.
     */
    private boolean allPairsFound() {
        for (MemoryCard c : cards) {
            if (!c.isHidden()) return false;
        }
        return true;
    }

    /**
     * Returns a shuffled layout of asset paths, one per card, taken from the directory
     * memory/<level+1>, or null if that directory can't be listed.
     */
    private String[] buildMatrix(int level) {
        final String path = "memory/" + (level + 1);
        try {
            String[] files = getContext().getAssets().list(path);
            final List<String> fileList = new ArrayList<>();
            for (String s : files) {
                fileList.add(path + "/" + s);
            }
            // The shuffle decides which images take part. Pair i uses the i-th shuffled file, and
            // the modulo wraps around when the directory holds fewer files than pairs, so one
            // image may then fill more than one pair.
            Collections.shuffle(fileList, rand);

            String[] cards = new String[COLUMNS * (level + 2)];
            int pairs = cards.length / 2;
            for (int i = 0; i < pairs; i++) {
                String p = fileList.get(i % fileList.size());

                // Each pair takes two random empty slots, and an unset slot is null, which
                // TextUtils.isEmpty counts as empty. The array length is even and exactly two
                // slots are filled per pair, so a free slot is always left for each draw and the
                // loops end.
                int idx;
                do {
                    idx = rand.nextInt(cards.length);
                } while (!TextUtils.isEmpty(cards[idx]));
                cards[idx] = p;

                do {
                    idx = rand.nextInt(cards.length);
                } while (!TextUtils.isEmpty(cards[idx]));
                cards[idx] = p;
            }

            return cards;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private View createCardView() {
        return wrappedInflater.inflate(R.layout.game_memory_card, null, false);
    }

    /**
     * Builds one row holding COLUMNS cards of equal weight, so they share the row width evenly.
     */
    private View createCardRow() {
        final LinearLayout row = (LinearLayout) wrappedInflater.inflate(R.layout.game_memory_row, null, false);
        for (int i = 0; i < COLUMNS; i++) {
            row.addView(createCardView(), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        return row;
    }

    /**
     * Wraps one card view together with its grid position and a flipper between its front and back
     * images; hidden records that the card was matched and removed.
     */
    private class MemoryCard {

        private final View card;
        private final int row;
        private final int column;
        private boolean hidden;
        private final ViewFlipper flipper;

        public MemoryCard(View card, int row, int col) {
            this.card = card;
            this.row = row;
            this.column = col;

            flipper = new ViewFlipper(
                    this.card.findViewById(R.id.image_card_front),
                    this.card.findViewById(R.id.image_card_back), 1.5f);
            flipper.setStateFlipped(true);
            flipper.setFlipDuration(300);
        }

        public void toggle() {
            flipper.toggle();
        }

        public boolean isFlipping() {
            return flipper.isFlipping();
        }

        /**
         * Removes a matched card. The card stops taking clicks, is raised above its neighbours,
         * grows to 1.2 times its size and slides up and left, and it only becomes invisible when
         * the animation set ends.
         */
        public void hide() {
            card.setClickable(false);
            ViewCompat.setElevation(card, 300f);

            // Offsets are in multiples of the card's own size: a card in column 1, row 0 moves 3
            // widths left and 2 heights up, so cards further right or lower travel further to
            // leave the grid.
            TranslateAnimation tr = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, (this.column + 2) * -1.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, (this.row + 2) * -1.0f);
            tr.setDuration(500);
            tr.setStartOffset(100);
            tr.setInterpolator(new AccelerateInterpolator());

            Animation sc = new ScaleAnimation(1.0f, 1.2f, 1.0f, 1.2f);
            sc.setDuration(200);
            sc.setInterpolator(new DecelerateInterpolator());

            // Passing false keeps each animation's own interpolator instead of one shared
            // interpolator.
            AnimationSet animSet = new AnimationSet(false);
            animSet.addAnimation(tr);
            animSet.addAnimation(sc);

            animSet.setAnimationListener(new AnimationFinishListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    card.setVisibility(View.INVISIBLE);
                }
            });

            card.startAnimation(animSet);
            // Set before the animation ends, so allPairsFound reflects the match at once.
            hidden = true;
        }

        public boolean isHidden() {
            return hidden;
        }
    }
}
