/*
 * Each constant describes one game: the fragment class that runs it, the optional animation
 * builder class for its preview, its theme style, its level count and an optional boolean resource
 * that decides whether it is offered. isEnabled reads that flag, and valuesHippis and values3Plus
 * hand out two fixed groups of constants.
 */
package de.drarilia.kinder.model;

import android.content.res.Resources;

import de.drarilia.kinder.R;
import de.drarilia.kinder.games.FarbenLernenGameFragment;
import de.drarilia.kinder.games.GameFragment;
import de.drarilia.kinder.games.KrachmacherGameFragment;
import de.drarilia.kinder.games.MemoryGameFragment;
import de.drarilia.kinder.games.MerkspielGameFragment;
import de.drarilia.kinder.games.PuzzleGameFragment;
import de.drarilia.kinder.games.SuchbilderGameFragment;
import de.drarilia.kinder.games.TiereLernenGameFragment;
import de.drarilia.kinder.games.TiereSuchenGameFragment;
import de.drarilia.kinder.games.ZahlenLernenGameFragment;
import de.drarilia.kinder.games.apfelschnitz.ApfelschnitzGameFragment;
import de.drarilia.kinder.games.drachenriegel.DrachenriegelGameFragment;
import de.drarilia.kinder.games.eiszapfen.EiszapfenGameFragment;
import de.drarilia.kinder.games.labyrinth.LabyrinthGameFragment;
import de.drarilia.kinder.preview.animations.BaseAnimationBuilder;
import de.drarilia.kinder.preview.animations.FarbenLernenAnimationBuilder;
import de.drarilia.kinder.preview.animations.MemoryAnimationBuilder;
import de.drarilia.kinder.preview.animations.MerkspielAnimationBuilder;
import de.drarilia.kinder.preview.animations.PuzzleAnimationBuilder;
import de.drarilia.kinder.preview.animations.SuchbilderAnimationBuilder;
import de.drarilia.kinder.preview.animations.TiereLernenAnimationBuilder;
import de.drarilia.kinder.preview.animations.TiereSuchenAnimationBuilder;
import de.drarilia.kinder.preview.animations.ZahlenLernenAnimationBuilder;

/**
 * List of all games.
 */
public enum GameDefinition {


    /**
     * The first eight entries pass 0 as enabledResId, so isEnabled returns true for them without
     * reading any resource.
     */
    TIERE_LERNEN(TiereLernenGameFragment.class, TiereLernenAnimationBuilder.class, R.style.AppTheme_GameScreen_TiereLernen, 5, 0),
    ZAHLEN_LERNEN(ZahlenLernenGameFragment.class, ZahlenLernenAnimationBuilder.class, R.style.AppTheme_GameScreen_ZahlenLernen, 5, 0),
    MEMORY(MemoryGameFragment.class, MemoryAnimationBuilder.class, R.style.AppTheme_GameScreen_Memory, 5, 0),
    SUCHBILDER(SuchbilderGameFragment.class, SuchbilderAnimationBuilder.class, R.style.AppTheme_GameScreen_Suchbilder, 5, 0),
    FARBEN_LERNEN(FarbenLernenGameFragment.class, FarbenLernenAnimationBuilder.class, R.style.AppTheme_GameScreen_FarbenLernen, 5, 0),
    MERKSPIEL(MerkspielGameFragment.class, MerkspielAnimationBuilder.class, R.style.AppTheme_GameScreen_Merkspiel, 5, 0),
    PUZZLE(PuzzleGameFragment.class, PuzzleAnimationBuilder.class, R.style.AppTheme_GameScreen_Puzzle, 5, 0),
    TIERE_SUCHEN(TiereSuchenGameFragment.class, TiereSuchenAnimationBuilder.class, R.style.AppTheme_GameScreen_TiereSuchen, 5, 0),

    /**
     * These five have no animation builder class, and each one's availability comes from its own
     * boolean resource.
     */
    LABYRINTH(LabyrinthGameFragment.class, null, R.style.AppTheme_GameScreen_Plus3_Kaesefuesschen, 5, R.bool.labyrinth_enabled),
    KRACHMACHER(KrachmacherGameFragment.class, null, R.style.AppTheme_GameScreen_Plus3_Krachmacher, 5, R.bool.krachmacher_enabled),
    APFELSCHNITZ(ApfelschnitzGameFragment.class, null, R.style.AppTheme_GameScreen_Plus3_Apfelschnitz, 5, R.bool.apfelschnitz_enabled),
    EISZAPFEN(EiszapfenGameFragment.class, null, R.style.AppTheme_GameScreen_Plus3_Eiszapfen, 5, R.bool.eiszapfen_enabled),
    DRACHENRIEGEL(DrachenriegelGameFragment.class, null, R.style.AppTheme_GameScreen_Plus3_Drachenriegel, 5, R.bool.drachenriegel_enabled),

    /**
     * The lone semicolon ends the constant list so that fields and methods can follow.
     */
    ;


    public final Class<? extends GameFragment> gameFragmentClass;
    public final Class<? extends BaseAnimationBuilder> animationBuilderClass;
    public final int themeResId;
    /**
     * Number of levels the game offers; every entry currently uses 5.
     */
    public final int levels;
    /**
     * A value of 0 or less means the game needs no flag and is always enabled.
     */
    private final int enabledResId;


    GameDefinition(Class<? extends GameFragment> gameFragmentClass, Class<? extends BaseAnimationBuilder> animationBuilderClass,
                   int themeResId, int levels, int enabledResId) {
        this.gameFragmentClass = gameFragmentClass;
        this.animationBuilderClass = animationBuilderClass;
        this.themeResId = themeResId;
        this.levels = levels;
        this.enabledResId = enabledResId;
    }

    /**
     * The check short-circuits: TIERE_LERNEN (0) gives true at once, while LABYRINTH reads
     * R.bool.labyrinth_enabled and returns whatever that resource holds.
     */
    public boolean isEnabled(Resources resources) {
        return enabledResId <= 0 || resources.getBoolean(enabledResId);
    }

    /**
     * A new array is built on each call, so callers can reorder or change it without touching the
     * enum; its order matches the declaration order of these eight.
     */
    public static GameDefinition[] valuesHippis() {
        return new GameDefinition[]{TIERE_LERNEN, ZAHLEN_LERNEN, MEMORY, SUCHBILDER, FARBEN_LERNEN, MERKSPIEL, PUZZLE, TIERE_SUCHEN};
    }

    /**
     * The order here differs from declaration order: LABYRINTH comes third, after KRACHMACHER and
     * APFELSCHNITZ.
     */
    public static GameDefinition[] values3Plus() {
        return new GameDefinition[]{KRACHMACHER, APFELSCHNITZ, LABYRINTH, EISZAPFEN, DRACHENRIEGEL};
    }
}
