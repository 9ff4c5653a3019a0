package de.elvivio.animation;

import android.view.animation.Animation;

/**
 * An {@link Animation.AnimationListener} for those that only want to know when it ends.
 */
public abstract class AnimationFinishListener implements Animation.AnimationListener {

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
