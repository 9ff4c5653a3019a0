/*
 * Declares what every builder supplies: an animation for a top-left view, plus a resting and a
 * click animation for a bottom-right view. Subclasses inherit a shared do-nothing animation and a
 * bouncing grow-in. No instance fields exist here or in the subclasses, so serializing a builder
 * stores only its class.
 */
package de.drarilia.kinder.preview.animations;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.ScaleAnimation;

import java.io.Serializable;

public abstract class BaseAnimationBuilder implements Serializable {

    /**
     * One instance shared by every caller and every subclass; alpha 1 to 1 over 1 ms leaves the
     * view unchanged and ends almost at once.
     */
    public static final Animation EMPTY_ANIMATION = getEmptyAnimation();

    private static Animation getEmptyAnimation() {
        Animation animation = new AlphaAnimation(1.0f, 1.0f);
        animation.setDuration(1L);
        return animation;
    }

    public Animation createBubbleAnimation() {
        // Scales from 0 to full size about the view's centre (0.5, 0.5 of its own size), so the
        // view grows outward from the middle.
        Animation animation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(1500);
        animation.setInterpolator(new BounceInterpolator());
        return animation;
    }

    /**
     * Subclasses return EMPTY_ANIMATION here when the view should stay still.
     */
    public abstract Animation createTopLeftAnimalAnimation();

    public abstract Animation createBottomRightAnimalAnimation();

    public abstract Animation createBottomRightAnimalOnClickAnimation();
}
