/*
 * Builds a four-step wobble from rotations in one set and uses it for both the resting and the
 * click animation of the bottom-right view. The top-left view gets the shared do-nothing
 * animation. It has the same shape as FarbenLernenAnimationBuilder but with other pivots and no
 * gap between steps.
 */
package de.drarilia.kinder.preview.animations;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;

public class MemoryAnimationBuilder extends BaseAnimationBuilder {

    /**
     * Angle in degrees for all four steps; each turns to plus or minus this value. It is static
     * and belongs to this class alone.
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
        // false lets each child keep its own interpolator. Offsets 0, 563, 1126 and 1689 with 563
        // ms durations put the steps back to back: 0–563, 563–1126, 1126–1689 and 1689–2252 ms,
        // 2252 ms in all, with no overlap.
        AnimationSet set = new AnimationSet(false);

        // The first two steps pivot at 82% across and halfway down the view.
        Animation leftAnimation = new RotateAnimation(0, wackelDegree, Animation.RELATIVE_TO_SELF, 0.82f, Animation.RELATIVE_TO_SELF, 0.5f);
        leftAnimation.setDuration(563);
        leftAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        set.addAnimation(leftAnimation);

        Animation rightAnimation = new RotateAnimation(0, -wackelDegree, Animation.RELATIVE_TO_SELF, 0.82f, Animation.RELATIVE_TO_SELF, 0.5f);
        rightAnimation.setStartOffset(563);
        rightAnimation.setDuration(563);
        rightAnimation.setInterpolator(new AccelerateInterpolator());
        set.addAnimation(rightAnimation);

        // The last two steps pivot further left and slightly higher, at 57% across and 47% down.
        Animation leftAnimationBack = new RotateAnimation(0, -wackelDegree, Animation.RELATIVE_TO_SELF, 0.57f, Animation.RELATIVE_TO_SELF, 0.47f);
        leftAnimationBack.setStartOffset(1126);
        leftAnimationBack.setDuration(563);
        leftAnimationBack.setInterpolator(new DecelerateInterpolator());
        set.addAnimation(leftAnimationBack);

        Animation rightAnimationBack = new RotateAnimation(0, wackelDegree, Animation.RELATIVE_TO_SELF, 0.57f, Animation.RELATIVE_TO_SELF, 0.47f);
        rightAnimationBack.setStartOffset(1689);
        rightAnimationBack.setDuration(563);
        rightAnimationBack.setInterpolator(new AccelerateInterpolator());
        set.addAnimation(rightAnimationBack);

        return set;
    }

}
