/*
 * Animates a card-like flip between a front and a back view, rotating each around the Y axis and
 * shrinking it toward the middle of the flip. One ValueAnimator running from 0 to 1 drives
 * onAnimationUpdate: the first half turns the front view to edge-on, the second half brings the
 * back view from edge-on to flat. At the halfway point setStateFlipped swaps which view is
 * visible, and toggle plays the animation forward or in reverse depending on that state.
 */
package de.drarilia.kinder.widget;

import android.animation.ValueAnimator;
import android.view.View;

/**
 * Flip 2 views in a scaling manner.
 */
public class ViewFlipper implements ValueAnimator.AnimatorUpdateListener {

    private boolean mFlipped;
    private float scaleFactor;

    private final View mFrontView;
    private final View mBackView;

    private ValueAnimator animator;

    public ViewFlipper(View frontView, View backView, float scaleFactor) {
        this.mFrontView = frontView;
        this.mBackView = backView;
        // The back view starts hidden so the pair begins in the unflipped state.
        this.mBackView.setVisibility(View.GONE);

        this.scaleFactor = scaleFactor;

        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.addUpdateListener(this);
    }


    public void setFlipDuration(long duration) {
        animator.setDuration(duration);
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // parabolic scale: 1 at both ends, smallest at the middle of the flip
        float x = animation.getAnimatedFraction();
        float a = this.scaleFactor;

        // Worked example with a scale factor of 0.4: at x = 0 and x = 1 the scale is 1, and at x =
        // 0.5 it is 1 - 0.1 = 0.9.
        float scale = 1f - 0.5f * a * 0.5f + a * (x - 0.5f) * (x - 0.5f);

        if (x <= 0.5f) {

            // The front turns from 0 to 90 degrees, edge-on at the halfway point.
            mFrontView.setRotationY(x * 180f);

            mFrontView.setScaleX(scale);

            mFrontView.setScaleY(scale);

            if (mFlipped) {
                // Also runs when reversing back past the middle, so the front reappears as the
                // animation returns toward 0.
                setStateFlipped(false);
            }

        } else {

            // The back turns from -90 to 0 degrees, so it starts edge-on where the front ended and
            // finishes flat.
            mBackView.setRotationY((1f - x) * -180f);

            mBackView.setScaleX(scale);

            mBackView.setScaleY(scale);

            if (!mFlipped) {
                setStateFlipped(true);
            }
        }
    }

    public void setStateFlipped(boolean flipped) {

        mFlipped = flipped;

        mFrontView.setVisibility(flipped ? View.GONE : View.VISIBLE);

        mBackView.setVisibility(flipped ? View.VISIBLE : View.GONE);
    }

    public boolean isFlipped() {
        return mFlipped;
    }

    public boolean isFlipping() {
        // True only strictly between the two ends, so a finished forward or reverse run reports
        // not flipping.
        return animator.getAnimatedFraction() > 0f && animator.getAnimatedFraction() < 1f;
    }

    public void toggle() {
        if (!isFlipped()) {
            animator.start();
        } else {
            animator.reverse();
        }
    }
}
