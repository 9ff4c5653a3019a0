/*
 * Supplies a slow endless sway for the top-left view and a four-step swing on click for the
 * bottom-right one. The bottom-right view otherwise stays still with the shared do-nothing
 * animation. Each call builds new animation objects.
 */
package de.drarilia.kinder.preview.animations;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;

public class PuzzleAnimationBuilder extends BaseAnimationBuilder {

    @Override
    public Animation createTopLeftAnimalAnimation() {
        // Pivot at the left edge (0) and 82% down; the view turns from 0 to -5 degrees over 1000
        // ms.
        RotateAnimation rotateAnimation = new RotateAnimation(0, -5, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0.82f);
        rotateAnimation.setDuration(1000);
        // INFINITE with REVERSE keeps swinging between 0 and -5 degrees until the animation is
        // cancelled.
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
        // false lets each rotation keep its own interpolator. All four steps pivot at 42% across
        // and 31% down. Traced by offset and duration: to -60 degrees from 0 to 500 ms, to +60
        // from 500 to 1000, to +30 from 1000 to 1300 and to -30 from 1300 to 1800, so the set
        // lasts 1800 ms.
        AnimationSet animationSet = new AnimationSet(false);

        RotateAnimation leftAnimation = new RotateAnimation(0, -60, Animation.RELATIVE_TO_SELF, 0.42f, Animation.RELATIVE_TO_SELF, 0.31f);
        leftAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        leftAnimation.setDuration(500);
        animationSet.addAnimation(leftAnimation);

        RotateAnimation rightAnimation = new RotateAnimation(0, 60, Animation.RELATIVE_TO_SELF, 0.42f, Animation.RELATIVE_TO_SELF, 0.31f);
        rightAnimation.setInterpolator(new AccelerateInterpolator());
        rightAnimation.setStartOffset(500);
        rightAnimation.setDuration(500);
        animationSet.addAnimation(rightAnimation);

        // A shorter 300 ms step with half the angle of the first two.
        RotateAnimation leftAnimation2 = new RotateAnimation(0, 30, Animation.RELATIVE_TO_SELF, 0.42f, Animation.RELATIVE_TO_SELF, 0.31f);
        leftAnimation2.setInterpolator(new DecelerateInterpolator());
        leftAnimation2.setStartOffset(1000);
        leftAnimation2.setDuration(300);
        animationSet.addAnimation(leftAnimation2);

        RotateAnimation rightAnimation2 = new RotateAnimation(0, -30, Animation.RELATIVE_TO_SELF, 0.42f, Animation.RELATIVE_TO_SELF, 0.31f);
        rightAnimation2.setInterpolator(new AccelerateDecelerateInterpolator());
        rightAnimation2.setStartOffset(1300);
        // 500 ms, longer than the 300 ms step before it.
        rightAnimation2.setDuration(500);
        animationSet.addAnimation(rightAnimation2);

        return animationSet;
    }
}
