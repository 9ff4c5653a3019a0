/*
 * Gives the top-left view an endless sway. On click it gives the bottom-right view a set of two
 * moves that run together. The bottom-right view otherwise stays still with the shared do-nothing
 * animation.
 */
package de.drarilia.kinder.preview.animations;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;

public class TiereLernenAnimationBuilder extends BaseAnimationBuilder {
    @Override
    public Animation createTopLeftAnimalAnimation() {
        // The pivot x of -0.5 lies half the view's width outside its left edge, so the 5-degree
        // turn swings the view in a wide arc, not about a point inside it.
        RotateAnimation rotateAnimation = new RotateAnimation(0, 5, Animation.RELATIVE_TO_SELF, -0.5f, Animation.RELATIVE_TO_SELF, 0.2f);
        rotateAnimation.setDuration(1000);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setRepeatMode(Animation.REVERSE);
        rotateAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        return rotateAnimation;
    }

    @Override
    public Animation createBottomRightAnimalAnimation() {
        return EMPTY_ANIMATION;
    }

    @Override
    public Animation createBottomRightAnimalOnClickAnimation() {
        // false lets each child keep its own interpolator; animation2 sets none of its own.
        AnimationSet animationSet = new AnimationSet(false);

        // Each 250 ms run lifts the view by 15% of its own height. REVERSE makes alternate runs
        // come back down, across the 3 repeats after the first run.
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -0.15f);
        animation.setDuration(250);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setRepeatMode(Animation.REVERSE);
        animation.setRepeatCount(3);
        animationSet.addAnimation(animation);

        // Moves left by 25% of the width and up by 4% of the height over 500 ms. REVERSE with 1
        // repeat plays it out and then back.
        Animation animation2 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -0.25f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -0.04f);
        animation2.setDuration(500);
        animation2.setRepeatMode(Animation.REVERSE);
        animation2.setRepeatCount(1);
        animationSet.addAnimation(animation2);

        return animationSet;
    }
}
