/*
 * Describes the three Pixi games, each with its fragment class, a shared ZahlenLernen preview
 * animation builder, a theme style and an optional enabling resource, which isEnabled checks.
 */
package de.drarilia.kinder.model;

import android.content.res.Resources;

import de.drarilia.kinder.R;
import de.drarilia.kinder.games.GameFragment;
import de.drarilia.kinder.games.pixi.Pixi1GameFragment;
import de.drarilia.kinder.games.pixi.Pixi2GameFragment;
import de.drarilia.kinder.games.pixi.Pixi3GameFragment;
import de.drarilia.kinder.preview.animations.BaseAnimationBuilder;
import de.drarilia.kinder.preview.animations.ZahlenLernenAnimationBuilder;

public enum PixiDefinition {

    /**
     * values() returns the constants in this order, PIXI_3 first.
     */
    PIXI_3(Pixi3GameFragment.class, ZahlenLernenAnimationBuilder.class, R.style.AppTheme_GameScreen_Pixi_3, 0),
    PIXI_1(Pixi1GameFragment.class, ZahlenLernenAnimationBuilder.class, R.style.AppTheme_GameScreen_Pixi_1, 0),
    PIXI_2(Pixi2GameFragment.class, ZahlenLernenAnimationBuilder.class, R.style.AppTheme_GameScreen_Pixi_2, 0),

    ;

    public final Class<? extends GameFragment> gameFragmentClass;
    public final Class<? extends BaseAnimationBuilder> animationBuilderClass;
    public final int themeResId;
    private final int enabledResId;


    PixiDefinition(Class<? extends GameFragment> gameFragmentClass, Class<? extends BaseAnimationBuilder> animationBuilderClass, int themeResId, int enabledResId) {
        this.gameFragmentClass = gameFragmentClass;
        this.animationBuilderClass = animationBuilderClass;
        this.themeResId = themeResId;
        this.enabledResId = enabledResId;
    }

    public boolean isEnabled(Resources resources) {
        // Unlike GameDefinition, the flag is read as a string and parsed with Boolean.valueOf,
        // which gives true only for "true" in any letter case; every entry passes 0, so no
        // resource is read.
        return enabledResId <= 0 || Boolean.valueOf(resources.getString(enabledResId));
    }
}
