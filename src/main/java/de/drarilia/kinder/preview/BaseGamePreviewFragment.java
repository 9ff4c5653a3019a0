/*
 * Builds the preview screen inside a ContextThemeWrapper whose theme comes from ARG_THEME_ID. It
 * inflates the layout, wires the back button, sizes the speech bubble text after the first layout
 * pass and, when a builder class is given, plays entrance animations created by reflection. The
 * start button launches the game fragment class in GameContainerActivity with the preview's
 * arguments; if the game ends with RESULT_OK, the preview's activity passes that result on and
 * finishes. onCreateView must run before onViewCreated because it stores buttonStartGame.
 */
package de.drarilia.kinder.preview;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import de.elvivio.animation.AnimationFinishListener;
import de.elvivio.app.FragmentUtil;
import de.elvivio.task.SafeRunnable;
import de.drarilia.kinder.R;
import de.drarilia.kinder.app.GameContainerActivity;
import de.drarilia.kinder.app.KinderApp;
import de.drarilia.kinder.app.TrackingIds;
import de.drarilia.kinder.preview.animations.BaseAnimationBuilder;

/**
 * Der anfängliche Preview.
 */
public class BaseGamePreviewFragment extends BaseGameFragment {

    private View buttonStartGame;
    /**
     * Set on the first start tap and cleared in the game's result callback, so repeated taps
     * cannot launch several games at once.
     */
    private boolean clickLock = false;


    /**
     * Protected so that subclasses, such as the level icons in GamePreviewFragment, share this
     * same lock.
     */
    protected boolean getClickLock() {
        return clickLock;
    }

    protected void setClickLock(boolean clickLock) {
        this.clickLock = clickLock;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set current theme.
        wrappedContext = new ContextThemeWrapper(super.getContext(), getArguments().getInt(ARG_THEME_ID));

        // Create layout-view.
        rootView = LayoutInflater.from(wrappedContext).inflate(R.layout.fragment_game_preview, null, false);

        // Set toolbar interaction.
        View toolbarBack = findViewById(R.id.toolbar_back);
        toolbarBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any exception, for example when getActivity() is null after detaching, is caught
                // and ignored.
                try {
                    getActivity().onBackPressed();
                } catch (Exception e) {
                }
            }
        });

        // Kept in a field because its click listener is attached later, in onViewCreated.
        buttonStartGame = findViewById(R.id.button_startGame);

        // Both steps look up views in the inflated rootView, so they must run after the inflate
        // above.
        initSpeechBubbleSize();
        initAnimations();

        return rootView;
    }

    private void initAnimations() {
        // Null for games without a builder, in which case no animation is set up and the animals
        // stay still.
        final Class<? extends BaseAnimationBuilder> animationBuilderClass = (Class<? extends BaseAnimationBuilder>) getArguments().getSerializable(ARG_ANIMAL_ANIMATION_BUILDER_CLASS);

        if (animationBuilderClass == null) {
            return;
        }

        BaseAnimationBuilder baseAnimationBuilder;
        try {
            // Reflection needs an accessible no-argument constructor; any failure is rethrown as a
            // RuntimeException, which aborts view creation.
            baseAnimationBuilder = animationBuilderClass.newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        Animation animationTopLeftAnimal = baseAnimationBuilder.createTopLeftAnimalAnimation();
        Animation animationSpeechBubble = baseAnimationBuilder.createBubbleAnimation();
        Animation animationBottomRightAnimal = baseAnimationBuilder.createBottomRightAnimalAnimation();
        final Animation animationBottomRightAnimalOnClick = baseAnimationBuilder.createBottomRightAnimalOnClickAnimation();

        final View topAnimal = findViewById(R.id.image_header_animal);
        final View rightAnimal = findViewById(R.id.animalRight);
        final View speechBubble = findViewById(R.id.speechbubble);
        // Hidden until the delayed start so the bubble does not show statically before its
        // animation plays.
        speechBubble.setVisibility(View.INVISIBLE);

        // One listener serves both right-animal animations and makes the animal tappable again
        // once either one ends.
        AnimationFinishListener finishListener = new AnimationFinishListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                rightAnimal.setClickable(true);
            }
        };
        animationBottomRightAnimal.setAnimationListener(finishListener);
        animationBottomRightAnimalOnClick.setAnimationListener(finishListener);


        // onclick
        if (!animationBottomRightAnimalOnClick.equals(BaseAnimationBuilder.EMPTY_ANIMATION)) {
            // A tap handler is added only when the builder returns something other than the
            // EMPTY_ANIMATION sentinel.
            rightAnimal.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Blocks taps while the animation runs; finishListener turns clicks back on at
                    // its end.
                    rightAnimal.setClickable(false);
                    rightAnimal.startAnimation(animationBottomRightAnimalOnClick);
                }
            });
        }

        // The animal starts untappable so it cannot be tapped before its entrance animation
        // finishes.
        rightAnimal.setClickable(false);

        // Start animation after short delay.
        new Handler().postDelayed(new SafeRunnable() {
            @Override
            public void safeRun() {
                // Runs 500 ms after view creation on the looper of the thread that created the
                // Handler.
                topAnimal.startAnimation(animationTopLeftAnimal);

                speechBubble.setVisibility(View.VISIBLE);
                speechBubble.startAnimation(animationSpeechBubble);

                rightAnimal.startAnimation(animationBottomRightAnimal);
            }
        }, 500);
    }

    private void initSpeechBubbleSize() {

        final ImageView imageSpeechBubble = findViewById(R.id.speech_bubble_image);
        final TextView speechBubbleTextView = findViewById(R.id.preview_speech_bubble_text);

        speechBubbleTextView.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Runs on the first global layout, once measured sizes are known, and is
                        // then removed.
                        Drawable speechBubbleDrawable = imageSpeechBubble.getDrawable();

                        // Without a drawable nothing is resized, but the listener is still removed
                        // below.
                        if (speechBubbleDrawable != null) {
                            int imageViewWidth = imageSpeechBubble.getMeasuredWidth();
                            int imageViewHeight = imageSpeechBubble.getMeasuredHeight();

                            // Scale of the drawn bubble against its intrinsic size; for example, a
                            // 600 px wide view showing a 300 px drawable gives 2.0.
                            float factorWidth = (float) imageViewWidth / (float) speechBubbleDrawable.getIntrinsicWidth();

                            // The ratios are stored as string resources and parsed; a non-numeric
                            // value throws NumberFormatException.
                            float speechBubbleLeftRatio = Float.parseFloat(getResources().getString(R.string.speechbubble_left_percent));
                            float speechBubbleTopRatio = Float.parseFloat(getResources().getString(R.string.speechbubble_top_percent));
                            float speechBubbleWidthRatio = Float.parseFloat(getResources().getString(R.string.speechbubble_width_percent));
                            float speechBubbleHeightRatio = Float.parseFloat(getResources().getString(R.string.speechbubble_height_percent));
                            float speechBubbleTextSize = getResources().getDimensionPixelSize(R.dimen.speechbubble_text_size);

                            // For example, a width ratio of 0.5 on a 600 px view gives a 300 px
                            // wide text box, and the margins are scaled from the view size in the
                            // same way.
                            int textViewWidth = (int) (speechBubbleWidthRatio * imageViewWidth);
                            int textViewHeight = (int) (speechBubbleHeightRatio * imageViewHeight);

                            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(textViewWidth, textViewHeight);
                            layoutParams.leftMargin = (int) (speechBubbleLeftRatio * imageViewWidth);
                            layoutParams.topMargin = (int) (speechBubbleTopRatio * imageViewHeight);
                            speechBubbleTextView.setLayoutParams(layoutParams);

                            // Scale text-size.
                            float textFactor = (factorWidth * speechBubbleTextSize) / getResources().getDisplayMetrics().scaledDensity;
                            // setTextSize(float) takes sp, so the scaled pixel size is divided by
                            // scaledDensity: 20 px × 2.0 / 2.0 gives 20 sp, which is drawn at 40
                            // px.
                            speechBubbleTextView.setTextSize(textFactor);
                        }

                        // Removing the listener makes the sizing run only once, not on every
                        // layout pass.
                        speechBubbleTextView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                    }
                });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Set toolbar-title.
        TextView toolbarTitle = findViewById(R.id.toolbar_title);
        // The title is taken from the hosting activity.
        toolbarTitle.setText(getActivity().getTitle());

        buttonStartGame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The lock drops taps that arrive while a game is already being started.
                if (!getClickLock()) {
                    setClickLock(true);
                    onClickStartGame();
                }
            }
        });
    }

    /**
     * By default the game gets an unchanged copy of all preview arguments; subclasses override
     * this to add the level and round.
     */
    protected void onClickStartGame() {
        Bundle gameArgs = new Bundle();
        gameArgs.putAll(getArguments());
        startGame(gameArgs);
    }

    /**
     * The callback clears the lock for every result, so the preview is usable again after going
     * back; only RESULT_OK is passed on and closes the preview's activity, and nothing happens if
     * the fragment has been detached. The request code is 0.
     */
    protected final void startGame(Bundle gameArgs) {
        new FragmentUtil(getContext()).startFragmentAsActivityForResult(this, (requestCode, resultCode, data) -> {
            setClickLock(false);
            if (resultCode == FragmentActivity.RESULT_OK) {
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.setResult(resultCode, data);
                activity.finish();
            }
        }, getGameFragmentClass(), GameContainerActivity.class, 0, gameArgs);
    }


    @Override
    public void onResume() {
        super.onResume();

        FragmentActivity activity = getActivity();
        if (activity != null) {
            // The tracking id is derived from the game fragment class.
            KinderApp.getInstance().sendTrackingScreen(activity, TrackingIds.getIdForGamePreview(getGameFragmentClass()));
        }
    }
}
