/*
 * Runs a chained splash animation over the menu. Four leaf views slide outward to reveal a central
 * image, and then the image fades. Next the leaves slide further out while the animal and
 * background fade, and finally the host activity is told to remove the fragment. Each stage starts
 * from the end callback of the one before. For the leaf stages, only the top-left leaf's animation
 * carries that callback, since all four share their timing. Throughout, the animal rocks endlessly
 * like the menu header animal.
 */
package de.drarilia.kinder.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;

import androidx.fragment.app.Fragment;

import de.elvivio.animation.AnimationFinishListener;
import de.drarilia.kinder.R;

public class SplashFragment extends Fragment {

    private static final long INITIAL_DELAY = 1000l;
    /**
     * Leaves move 35% of their own size outward on each axis when opening; closing carries them on
     * to 105%, three times as far.
     */
    private static final float OPEN_TRANS = 0.35f;
    private static final long OPEN_ANIMATION_TIME = 1500l;
    private static final long CLOSE_ANIMATION_TIME = 1000l;
    private static final long ALPHA_ANIMATION_TIME = 500l;

    private View image;
    private View background;
    private View leavesTopLeft;
    private View leavesTopRight;
    private View leavesBottomLeft;
    private View leavesBottomRight;
    private View headerAnimal;

    public SplashFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.splash, container, false);
        image = view.findViewById(R.id.splash_image);
        background = view.findViewById(R.id.splash_color);
        leavesTopLeft = view.findViewById(R.id.splash_top_left);
        leavesTopRight = view.findViewById(R.id.splash_top_right);
        leavesBottomLeft = view.findViewById(R.id.splash_bottom_left);
        leavesBottomRight = view.findViewById(R.id.splash_bottom_right);
        headerAnimal = view.findViewById(R.id.image_header_animal);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        animateMonkey();
        // Timeline from view creation: the leaves open from 1.0 to 2.5 s. The image fade is
        // started at 2.5 s with a 1.5 s offset, so it runs from 4.0 to 4.5 s. The leaves then
        // close from 4.5 to 5.5 s, while the rest fades from 4.5 to 5.0 s, when the listener is
        // called.
        animateMoveLeavesAsideToRevealSplashImage(INITIAL_DELAY, () -> {
            animateFadeOutSplashImage(OPEN_ANIMATION_TIME, () -> {
                animateMoveLeavesAsideCompletely(0);
                animateFadeOutRest(0, () -> {
                    // Skipped when the fragment is detached, because getActivity then returns
                    // null.
                    OnSplashFinishedListener listener = (OnSplashFinishedListener) getActivity();
                    if (listener != null) listener.onSplashFinished(SplashFragment.this);
                });
            });
        });
    }

    private void animateMonkey() {
        // Same rocking as the menu header animal: 0° to -5° around a pivot 1.5 widths to the
        // right, reversing each second forever.
        Animation animation = new RotateAnimation(0, -5, Animation.RELATIVE_TO_SELF, 1.5f, Animation.RELATIVE_TO_SELF, 0.2f);
        animation.setDuration(1000);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        headerAnimal.startAnimation(animation);
    }

    /**
     * The signs pick each leaf's direction: negative X moves left and negative Y moves up. Only
     * the top-left animation carries the listener, so andThen runs once.
     */
    private void animateMoveLeavesAsideToRevealSplashImage(long startOffset, Runnable andThen) {
        Animation animationTL = createOpenAnimation(startOffset, -OPEN_TRANS, -OPEN_TRANS);
        Animation animationTR = createOpenAnimation(startOffset, OPEN_TRANS, -OPEN_TRANS);
        Animation animationBL = createOpenAnimation(startOffset, -OPEN_TRANS, OPEN_TRANS);
        Animation animationBR = createOpenAnimation(startOffset, OPEN_TRANS, OPEN_TRANS);
        animationTL.setAnimationListener(new AnimationFinishListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                andThen.run();
            }
        });
        leavesTopLeft.startAnimation(animationTL);
        leavesTopRight.startAnimation(animationTR);
        leavesBottomLeft.startAnimation(animationBL);
        leavesBottomRight.startAnimation(animationBR);
    }

    /**
     * Returns the fade's duration of 500 ms, which does not include the start offset.
     */
    private long animateFadeOutSplashImage(long startOffset, Runnable andThen) {
        Animation animation = new AlphaAnimation(1, 0);
        animation.setDuration(ALPHA_ANIMATION_TIME);
        animation.setStartOffset(startOffset);
        animation.setFillAfter(true);
        animation.setAnimationListener(new AnimationFinishListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // Set to GONE once faded, so the image neither draws nor takes part in layout.
                image.setVisibility(View.GONE);
                andThen.run();
            }
        });
        image.startAnimation(animation);
        return animation.getDuration();
    }

    private void animateFadeOutRest(long startOffset, Runnable andThen) {
        // Animal and background fade with the same offset and duration; only the background's
        // animation calls andThen.
        headerAnimal.startAnimation(createFadeOutAnimation(startOffset));
        Animation animation = createFadeOutAnimation(startOffset);
        animation.setAnimationListener(new AnimationFinishListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                andThen.run();
            }
        });
        background.startAnimation(animation);
    }

    private void animateMoveLeavesAsideCompletely(int startOffset) {
        Animation animationTL = createCloseAnimation(startOffset, -OPEN_TRANS, -OPEN_TRANS);
        Animation animationTR = createCloseAnimation(startOffset, OPEN_TRANS, -OPEN_TRANS);
        Animation animationBL = createCloseAnimation(startOffset, -OPEN_TRANS, OPEN_TRANS);
        Animation animationBR = createCloseAnimation(startOffset, OPEN_TRANS, OPEN_TRANS);
        // Once the leaves are out of the way, every splash view is hidden. The background is also
        // made non-clickable so it stops consuming touches.
        animationTL.setAnimationListener(new AnimationFinishListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                image.setVisibility(View.GONE);
                background.setVisibility(View.GONE);
                background.setClickable(false);
                leavesTopLeft.setVisibility(View.GONE);
                leavesTopRight.setVisibility(View.GONE);
                leavesBottomLeft.setVisibility(View.GONE);
                leavesBottomRight.setVisibility(View.GONE);
            }
        });
        leavesTopLeft.startAnimation(animationTL);
        leavesTopRight.startAnimation(animationTR);
        leavesBottomLeft.startAnimation(animationBL);
        leavesBottomRight.startAnimation(animationBR);
    }

    /**
     * Builds a 500 ms fade that holds its end state; unlike the video splash version it has no
     * fillBefore and no listener, so callers attach one when needed.
     */
    private static Animation createFadeOutAnimation(long startOffset) {
        Animation animation = new AlphaAnimation(1, 0);
        animation.setDuration(ALPHA_ANIMATION_TIME);
        animation.setStartOffset(startOffset);
        animation.setFillAfter(true);
        return animation;
    }

    /**
     * Moves from the view's own position to transX and transY times its size, decelerating over
     * 1.5 s and holding the end position.
     */
    private static Animation createOpenAnimation(long startOffset, float transX, float transY) {
        Animation translate = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, transX,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, transY);
        translate.setDuration(OPEN_ANIMATION_TIME);
        translate.setStartOffset(startOffset);
        translate.setInterpolator(new DecelerateInterpolator());
        translate.setFillAfter(true);
        return translate;
    }

    /**
     * Starts where the open animation ended and goes three times as far. For the top-left leaf
     * this runs from (-0.35, -0.35) to (-1.05, -1.05) of its size over 1 s.
     */
    private static Animation createCloseAnimation(long startOffset, float transX, float transY) {
        Animation translate = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, transX,
                Animation.RELATIVE_TO_SELF, transX * 3,
                Animation.RELATIVE_TO_SELF, transY,
                Animation.RELATIVE_TO_SELF, transY * 3);
        translate.setDuration(CLOSE_ANIMATION_TIME);
        translate.setStartOffset(startOffset);
        translate.setInterpolator(new DecelerateInterpolator());
        translate.setFillAfter(true);
        return translate;
    }

}
