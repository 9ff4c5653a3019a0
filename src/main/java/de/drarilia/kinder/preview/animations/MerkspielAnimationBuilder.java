/*
 * Gives the bottom-right view a short up-and-down hop for both its resting and its click
 * animation. The top-left view gets the shared do-nothing animation. Each call builds a new hop.
 */
package de.drarilia.kinder.preview.animations;

import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;

public class MerkspielAnimationBuilder extends BaseAnimationBuilder {
    @Override
    public Animation createTopLeftAnimalAnimation() {
        return EMPTY_ANIMATION;
    }

    @Override
    public Animation createBottomRightAnimalAnimation() {
        return createOwlAnimation();
    }

    @Override
    public Animation createBottomRightAnimalOnClickAnimation() {
        return createOwlAnimation();
    }

    private Animation createOwlAnimation() {
        // Moves only vertically, from 0 to -25% of the view's own height, so the view rises.
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -0.25f);
        animation.setDuration(200);
        // 5 repeats make 6 runs of 200 ms, 1200 ms in all. With REVERSE the runs go up, down, up,
        // down, up, down, so the view ends where it started.
        animation.setRepeatCount(5);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setInterpolator(new DecelerateInterpolator());
        return animation;
    }
}
