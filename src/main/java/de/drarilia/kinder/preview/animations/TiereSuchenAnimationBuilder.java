/*
 * Gives the top-left view an endless rotation and vertical drift in one set. On click it gives the
 * bottom-right view a hop. The bottom-right view otherwise stays still with the shared do-nothing
 * animation.
 */
package de.drarilia.kinder.preview.animations;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;

public class TiereSuchenAnimationBuilder extends BaseAnimationBuilder {
    @Override
    public Animation createTopLeftAnimalAnimation() {
        // true makes both children use the set's interpolator in place of the ones set on them
        // below.
        AnimationSet animationSet = new AnimationSet(true);

        // Pivot at 18% across and 40% down; turns from 0 to 5 degrees in 750 ms, half the 1500 ms
        // of the drift, and both are set to repeat endlessly in reverse.
        RotateAnimation rotateAnimation = new RotateAnimation(0, 5, Animation.RELATIVE_TO_SELF, 0.18f, Animation.RELATIVE_TO_SELF, 0.4f);
        rotateAnimation.setDuration(750);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setRepeatMode(Animation.REVERSE);
        rotateAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        animationSet.addAnimation(rotateAnimation);

        // Drifts down by 15% of the view's own height; ZahlenLernenAnimationBuilder uses the same
        // set with the signs flipped.
        Animation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.15f);
        translateAnimation.setDuration(1500);
        translateAnimation.setRepeatCount(Animation.INFINITE);
        translateAnimation.setRepeatMode(Animation.REVERSE);
        translateAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        animationSet.addAnimation(translateAnimation);

        return animationSet;
    }

    @Override
    public Animation createBottomRightAnimalAnimation() {
        return EMPTY_ANIMATION;
    }

    @Override
    public Animation createBottomRightAnimalOnClickAnimation() {
        // Same values as the owl hop in MerkspielAnimationBuilder: a rise of 25% of the height,
        // with 6 runs of 200 ms under REVERSE, ending back at the start after 1200 ms.
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -0.25f);
        animation.setDuration(200);
        animation.setRepeatCount(5);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setInterpolator(new DecelerateInterpolator());
        return animation;
    }
}
