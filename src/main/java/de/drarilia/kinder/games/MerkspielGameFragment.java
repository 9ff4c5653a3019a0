/*
 * Runs a remember-the-animal round. Animals are laid out on two mirrored panels, and tapping the
 * ring starts a countdown during which the front panel shows every animal from the basket-with
 * image set. When the countdown ends, the view flips to the back panel, where the selected animal
 * uses the basket-without set instead. Three buttons show solo images of the selected animal and
 * of two animals that were not placed. Tapping the selected one swaps its back card to the
 * basket-with image and wins the round after 1500 ms, and any other tap ends the round lost. The
 * animal list must be read and selectedIndex chosen before cards are built, because createCardView
 * reads both.
 */
package de.drarilia.kinder.games;

import android.os.CountDownTimer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.elvivio.app.BaseApplication;
import de.elvivio.task.SafeRunnable;
import de.elvivio.view.ViewUtils;
import de.elvivio.widget.ImageViewLoader;
import de.elvivio.widget.RingIndicator;
import de.drarilia.kinder.R;
import de.drarilia.kinder.widget.ViewFlipper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class MerkspielGameFragment extends LevelsAndRoundsGameFragment {

    private static final String ASSET_DIR_NAME = "merkspiel";
    private static final String PREFIX_BASKET_WITH = "merkspiel_game_basket_with_";
    private static final String PREFIX_BASKET_WITHOUT = "merkspiel_game_basket_without_";
    private static final String PREFIX_SOLO = "merkspiel_game_solo_";

    /**
     * Read once when the class loads, through the application singleton, so the application must
     * exist before this class is first used.
     */
    private static final int COUNTDOWN_MS = BaseApplication.getInstance().getResources().getInteger(R.integer.countdown_millis_merkspiel);

    /**
     * Indexed by level: levels 0 to 4 place 3, 3, 4, 4 and 5 animals.
     */
    private static final int[] NumbersOfAnimals = new int[]{3, 3, 4, 4, 5};
    /**
     * Also indexed by level. When an entry is false, the back panel mirrors the row and alignment
     * of each front card; every entry is false, so the separate back placement below is not
     * reached with this table.
     */
    private static final boolean[] VaryPositionOfAnimals = new boolean[]{false, false, false, false, false};

    /**
     * One of these is picked at random per animal and shifts its image to the start, centre or end
     * of its card.
     */
    private static final ImageView.ScaleType[] scaleTypes = new ImageView.ScaleType[]{
            ImageView.ScaleType.FIT_START, ImageView.ScaleType.FIT_CENTER, ImageView.ScaleType.FIT_END
    };

    private List<String> animals;
    /**
     * Animal indexes shown on the buttons, in shuffled order.
     */
    private List<Integer> buttonIndexes;
    private List<Integer> basketIndexes;

    private ViewFlipper flipper;
    private ViewGroup buttons;
    private TextView countdown;
    private ViewGroup rowsFront;
    private ViewGroup rowsBack;
    private RingIndicator ring;
    /**
     * Index into animals of the animal the player must find; set by buildAnimalsLists.
     */
    private int selectedIndex;

    @Override
    protected View createGameView() {
        return LayoutInflater.from(getContext()).inflate(R.layout.game_merkspiel, null, false);
    }

    @Override
    protected void prepareAndStartGame() {

        animals = readAnimals();

        countdown = findViewById(R.id.tvCountdown);
        ring = findViewById(R.id.ringIndicator);
        ring.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCountdown();
            }
        });

        final int animalCount = NumbersOfAnimals[getLevel()];
        final boolean varyPositions = VaryPositionOfAnimals[getLevel()];
        // Ceiling of half the animal count, so two rows hold them all: 3 or 4 animals give 2 per
        // row, and 5 give 3 per row.
        final int maxPerRow = ((animalCount - 1) / 2) + 1;

        buildAnimalsLists(animalCount);

        rowsFront = findViewById(R.id.container_rows_front);
        rowsBack = findViewById(R.id.container_rows_back);

        // Each panel has two rows before placement starts, so with rand.nextInt(2) the row-adding
        // loops below add nothing.
        for (int i = 0; i < 2; i++) {
            rowsFront.addView(createCardRow(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            rowsBack.addView(createCardRow(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        }

        for (int i = 0; i < animalCount; i++) {
            boolean done;
            int rowNum;
            ImageView.ScaleType scaleType;

            // choose from which row (0/1) each animal belongs: front
            done = false;
            // Retries random rows until one has room. Two rows of maxPerRow slots always fit
            // animalCount animals, so the loop ends.
            do {
                rowNum = rand.nextInt(2);

                while (rowNum >= rowsFront.getChildCount()) {
                    rowsFront.addView(createCardRow(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
                    if (!varyPositions)
                        rowsBack.addView(createCardRow(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
                }

                LinearLayout rowFront = (LinearLayout) rowsFront.getChildAt(rowNum);
                if (rowFront.getChildCount() < maxPerRow) {
                    // The back card gets the same scale type, so the two panels look alike apart
                    // from the selected animal's image.
                    scaleType = scaleTypes[rand.nextInt(scaleTypes.length)];
                    rowFront.addView(createCardView(i, true, scaleType), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                    if (!varyPositions) {
                        LinearLayout rowBack = (LinearLayout) rowsBack.getChildAt(rowNum);
                        rowBack.addView(createCardView(i, false, scaleType), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                    }
                    done = true;
                }
            } while (!done);

            // choose from which row (0/1) each animal belongs: back
            if (varyPositions) {
                done = false;
                // Places the back card on its own, with an independently drawn row and scale type.
                do {
                    rowNum = rand.nextInt(2);

                    while (rowNum >= rowsBack.getChildCount()) {
                        rowsBack.addView(createCardRow(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
                    }

                    LinearLayout rowBack = (LinearLayout) rowsBack.getChildAt(rowNum);
                    if (rowBack.getChildCount() < maxPerRow) {
                        scaleType = scaleTypes[rand.nextInt(scaleTypes.length)];
                        rowBack.addView(createCardView(i, false, scaleType), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                        done = true;
                    }
                } while (!done);
            }
        }


        buttons = findViewById(R.id.container_buttons);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            // Button i shows the animal at buttonIndexes.get(i); that list holds three entries, so
            // the container may have no more than three children.
            final int buttonIndex = buttonIndexes.get(i);
            final View button = buttons.getChildAt(i);
            // A button is either an ImageView itself or a group whose first child is the image.
            final ImageView img = (button instanceof ImageView) ? (ImageView) button : (ImageView) ((ViewGroup) button).getChildAt(0);
            new ImageViewLoader(this, img, getAnimalFileName(animals.get(buttonIndex), PREFIX_SOLO), getContext()).setAnimated(false).load();
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getClickLock())
                        return;

                    setClickLock(true);
                    // Correct pick: every button is disabled and the selected back card is shown
                    // with the basket-with image and a bounce, then the round is won after 1500
                    // ms. A wrong pick ends the round lost at once, and neither path clears the
                    // click lock here.
                    if (buttonIndex == selectedIndex) {
                        ViewUtils.runOnChildViews(buttons, new ViewUtils.ViewRunnable() {
                            @Override
                            public void run(View child, Object... param) {
                                child.setClickable(false);
                            }
                        });
                        showAnimal(rowsBack, true, buttonIndex);
                        new Handler().postDelayed(new SafeRunnable() {
                            @Override
                            public void safeRun() {
                                finishRound(true, null);
                            }
                        }, 1500);
                    } else {
                        finishRound(false, null);
                    }
                }
            });
        }

        // Built only after both panels are filled. It starts in the unflipped state, and the
        // countdown's end calls toggle once to switch panels.
        flipper = new ViewFlipper(rowsFront, rowsBack, 2f);
        flipper.setFlipDuration(1000);
        flipper.setStateFlipped(false);
    }

    private void startCountdown() {
        // The ring is made unclickable, so a second tap cannot start another countdown; the front
        // cards switch to their basket-with images.
        showAnimals(rowsFront, true);
        countdown.setVisibility(View.VISIBLE);
        ring.setClickable(false);
        ring.setInnerBackgroundColor(getResources().getColor(R.color.merkspiel01));
        ring.setTextLine(0, "");
        ring.setTextLine(1, "");

        // A 1 ms tick interval updates the ring and the number as often as the timer delivers
        // ticks.
        new CountDownTimer(COUNTDOWN_MS, 1) {

            @Override
            public void onTick(long millisUntilFinished) {
                // Elapsed share of the countdown, in degrees: with 5000 ms in total and 1200 ms
                // left, (5000 - 1200) * 360 / 5000 = 273.6, and the label shows ceil(1.2) = 2.
                ring.setProgress((COUNTDOWN_MS - millisUntilFinished) * 360.0f / COUNTDOWN_MS);
                countdown.setText(String.format(Locale.US, "%d", (int) Math.ceil(millisUntilFinished / 1000f)));
            }

            @Override
            public void onFinish() {
                // Fills the ring, hides the ring and the number, shows the buttons and flips to
                // the back panel.
                ring.setProgress(ring.getMaxProgress());
                ring.setVisibility(View.INVISIBLE);
                countdown.setVisibility(View.INVISIBLE);
                buttons.setVisibility(View.VISIBLE);
                toggle();
            }
        }.start();
    }

    /**
     * Reloads every card in rows, looking up its animal by the index stored in each image's tag.
     */
    private void showAnimals(ViewGroup rows, boolean withBasket) {
        for (int r = 0; r < rows.getChildCount(); r++) {
            final LinearLayout row = (LinearLayout) rows.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                final ViewGroup card = (ViewGroup) row.getChildAt(c);
                final ImageView img = card.findViewById(R.id.image_card);
                Integer i = (Integer) img.getTag();
                final String imageName = getAnimalFileName(animals.get(i), withBasket ? PREFIX_BASKET_WITH : PREFIX_BASKET_WITHOUT);
                new ImageViewLoader(this, img, imageName, getContext()).setAnimated(false).load();
            }
        }
    }

    /**
     * Reloads only the card tagged with index, adding a scale-up from 0.8 around its centre when
     * it switches to the basket-with image. Each index appears once per panel, so the method stops
     * at the first match.
     */
    private void showAnimal(ViewGroup rows, boolean withBasket, int index) {
        for (int r = 0; r < rows.getChildCount(); r++) {
            final LinearLayout row = (LinearLayout) rows.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                final ViewGroup card = (ViewGroup) row.getChildAt(c);
                final ImageView img = card.findViewById(R.id.image_card);
                Integer i = (Integer) img.getTag();

                if (i == index) {
                    final String imageName = getAnimalFileName(animals.get(i), withBasket ? PREFIX_BASKET_WITH : PREFIX_BASKET_WITHOUT);
                    new ImageViewLoader(this, img, imageName, getContext()).setAnimated(false).load();
                    if (withBasket) {
                        Animation animation = new ScaleAnimation(0.8f, 1f, 0.8f, 1f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
                        animation.setInterpolator(new AnticipateOvershootInterpolator());
                        animation.setDuration(1000);
                        img.startAnimation(animation);
                    }
                    return;
                }
            }
        }
    }

    private void toggle() {
        flipper.toggle();
    }

    private View createCardRow() {
        return wrappedInflater.inflate(R.layout.game_zahlen_lernen_row, null, false);
    }

    private View createCardView(int index, boolean withBasket, ImageView.ScaleType scaleType) {
        final View cardView = wrappedInflater.inflate(R.layout.game_zahlen_lernen_card, null, false);
        final ImageView img = cardView.findViewById(R.id.image_card);
        img.setScaleType(scaleType);
        // The tag stores the animal index that showAnimals and showAnimal read back.
        img.setTag(index);
        // Front cards and the selected animal's back card load the basket-without image, and all
        // other back cards load the basket-with one, so selectedIndex must already be set.
        final String imageName = getAnimalFileName(animals.get(index), (withBasket || index == selectedIndex) ? PREFIX_BASKET_WITHOUT : PREFIX_BASKET_WITH);
        new ImageViewLoader(this, img, imageName, getContext())
                .setAnimated(true)
                .setAnimation(ImageViewLoader.DEFAULT_ANIMATION, ImageViewLoader.DEFAULT_ANIMATION)
                .load();
        return cardView;
    }

    private String getAnimalFileName(String animalName, String prefix) {
        // Names come from readAnimals with the basket-with prefix stripped, so each prefix needs
        // an asset file with the same name after it.
        return ASSET_DIR_NAME + "/" + prefix + animalName;
    }

    /**
     * Animals 0 to size-1 are placed in the scene, and the buttons get the selected animal plus
     * indexes size and size+1, which are never placed. For 4 animals with selectedIndex 2, the
     * buttons hold 2, 4 and 5 in shuffled order, so animals must list at least size + 2 names.
     */
    private void buildAnimalsLists(int size) {
        basketIndexes = new ArrayList<>();
        buttonIndexes = new ArrayList<>();

        for (int i = 0; i < size; i++) {
            basketIndexes.add(i);
        }

        selectedIndex = rand.nextInt(size);
        buttonIndexes.add(selectedIndex);
        buttonIndexes.add(size);
        buttonIndexes.add(size + 1);
        Collections.shuffle(buttonIndexes, rand);
    }

    /**
     * Collects animal names from asset files that carry the basket-with prefix and shuffles them,
     * so each round uses a random subset. Returns null if the directory cannot be listed.
     */
    private List<String> readAnimals() {
        try {
            String[] files = getContext().getAssets().list(ASSET_DIR_NAME);
            List<String> list = new ArrayList<>();
            for (String s : files) {
                if (s.startsWith(PREFIX_BASKET_WITH)) {
                    list.add(s.substring(PREFIX_BASKET_WITH.length()));
                }
            }
            Collections.shuffle(list, rand);
            return list;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
