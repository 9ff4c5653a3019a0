/*
 * Animates only the bottom-right view, with an endless rotation and vertical drift in one set. The
 * top-left view and the bottom-right click both get the shared do-nothing animation.
 */
package de.drarilia.kinder.preview.animations;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;

public class ZahlenLernenAnimationBuilder extends BaseAnimationBuilder {

    @Override
    public Animation createTopLeftAnimalAnimation() {
        return EMPTY_ANIMATION;
    }

    @Override
    public Animation createBottomRightAnimalAnimation() {
        // true makes both children use the set's interpolator in place of the ones set on them
        // below.
        AnimationSet animationSet = new AnimationSet(true);

        // Same pivot (18% across, 40% down) and timing as the top-left set in
        // TiereSuchenAnimationBuilder, but the view turns to -5 degrees.
        RotateAnimation rotateAnimation = new RotateAnimation(0, -5, Animation.RELATIVE_TO_SELF, 0.18f, Animation.RELATIVE_TO_SELF, 0.4f);
        rotateAnimation.setDuration(750);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setRepeatMode(Animation.REVERSE);
        rotateAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        animationSet.addAnimation(rotateAnimation);

        // Drifts up by 15% of the view's height over 1500 ms, twice the 750 ms of the rotation,
        // and both are set to repeat endlessly in reverse.
        Animation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -0.15f);
        translateAnimation.setDuration(1500);
        translateAnimation.setRepeatCount(Animation.INFINITE);
        translateAnimation.setRepeatMode(Animation.REVERSE);
        translateAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        animationSet.addAnimation(translateAnimation);

        return animationSet;
    }

    @Override
    public Animation createBottomRightAnimalOnClickAnimation() {
        return EMPTY_ANIMATION;
    }
}
