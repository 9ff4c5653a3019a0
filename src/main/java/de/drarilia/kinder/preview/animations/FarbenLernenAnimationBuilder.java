/*
 * Builds a four-step wobble from rotations in one set and uses it for both the resting and the
 * click animation of the bottom-right view. The top-left view gets the shared do-nothing
 * animation. Each call creates a new set, so two callers never hold the same wobble object.
 */
package de.drarilia.kinder.preview.animations;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;

public class FarbenLernenAnimationBuilder extends BaseAnimationBuilder {

    /**
     * Angle in degrees for all four steps; each step turns to plus or minus this value. It is
     * static, so one value serves every instance of this class, separate from the same-named field
     * in MemoryAnimationBuilder.
     */
    private static int wackelDegree = 20;

    @Override
    public Animation createTopLeftAnimalAnimation() {
        return EMPTY_ANIMATION;
    }

    @Override
    public Animation createBottomRightAnimalAnimation() {
        return createAffenHandStandWackelAnimation();
    }

    @Override
    public Animation createBottomRightAnimalOnClickAnimation() {
        return createAffenHandStandWackelAnimation();
    }

    private Animation createAffenHandStandWackelAnimation() {
        // false lets each child keep its own interpolator. By start offset and duration the steps
        // run 0–563, 750–1313, 1126–1689 and 1689–2252 ms, so the set lasts 2252 ms, with the
        // second and third steps overlapping from 1126 to 1313 ms.
        AnimationSet set = new AnimationSet(false);

        // The first two steps pivot at 56% across and 61% down the view.
        Animation leftAnimation = new RotateAnimation(0, wackelDegree, Animation.RELATIVE_TO_SELF, 0.56f, Animation.RELATIVE_TO_SELF, 0.61f);
        leftAnimation.setDuration(563);
        leftAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        set.addAnimation(leftAnimation);

        Animation rightAnimation = new RotateAnimation(0, -wackelDegree, Animation.RELATIVE_TO_SELF, 0.56f, Animation.RELATIVE_TO_SELF, 0.61f);
        // A 187 ms gap after the first step ends at 563 ms.
        rightAnimation.setStartOffset(750);
        rightAnimation.setDuration(563);
        rightAnimation.setInterpolator(new AccelerateInterpolator());
        set.addAnimation(rightAnimation);

        // The last two steps move the pivot left to 33% across and keep the same height, so they
        // swing about a different point.
        Animation leftAnimationBack = new RotateAnimation(0, -wackelDegree, Animation.RELATIVE_TO_SELF, 0.33f, Animation.RELATIVE_TO_SELF, 0.61f);
        leftAnimationBack.setStartOffset(1126);
        leftAnimationBack.setDuration(563);
        leftAnimationBack.setInterpolator(new DecelerateInterpolator());
        set.addAnimation(leftAnimationBack);

        Animation rightAnimationBack = new RotateAnimation(0, wackelDegree, Animation.RELATIVE_TO_SELF, 0.33f, Animation.RELATIVE_TO_SELF, 0.61f);
        rightAnimationBack.setStartOffset(1689);
        rightAnimationBack.setDuration(563);
        rightAnimationBack.setInterpolator(new AccelerateInterpolator());
        set.addAnimation(rightAnimationBack);

        return set;
    }
}
