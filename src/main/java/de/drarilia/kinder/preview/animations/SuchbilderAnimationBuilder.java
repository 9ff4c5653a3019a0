/*
 * Animates only the bottom-right view, with an endless sway. The top-left view and the
 * bottom-right click both get the shared do-nothing animation.
 */
package de.drarilia.kinder.preview.animations;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

public class SuchbilderAnimationBuilder extends BaseAnimationBuilder {
    @Override
    public Animation createTopLeftAnimalAnimation() {
        return EMPTY_ANIMATION;
    }

    @Override
    public Animation createBottomRightAnimalAnimation() {
        // Pivot at the right edge (1) and 35% down; the view turns from 0 to 5 degrees over 1000
        // ms.
        RotateAnimation rotateAnimation = new RotateAnimation(0, 5, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0.35f);
        rotateAnimation.setDuration(1000);
        // INFINITE with REVERSE swings back and forth between 0 and 5 degrees until cancelled.
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setRepeatMode(Animation.REVERSE);
        rotateAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        return rotateAnimation;
    }

    @Override
    public Animation createBottomRightAnimalOnClickAnimation() {
        return EMPTY_ANIMATION;
    }
}
