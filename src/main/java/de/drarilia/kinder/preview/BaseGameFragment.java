/*
 * Base for game and preview fragments: getView and getContext return the root view and themed
 * context that a subclass stores, and fall back to the framework values while those are null. It
 * also defines the argument bundle keys that previews and games share.
 */
package de.drarilia.kinder.preview;

import android.content.Context;
import android.view.View;

import de.elvivio.app.BaseFragment;
import de.drarilia.kinder.games.GameFragment;

/**
 * Base fragment for games and game previews with an optional themed context and root view.
 */
public class BaseGameFragment extends BaseFragment {

    /**
     * Both fields stay null until a subclass fills them, typically in onCreateView.
     */
    protected View rootView;
    protected Context wrappedContext;


    /**
     * Argument keys; the name part gives the stored type, for example ARG_GAME_LEVEL holds an int
     * and ARG_GAME_FRAGMENT_CLASS a Class.
     */
    public static final String ARG_LEVELS = "arg_int_levels";
    public static final String ARG_GAME_INDEX = "arg_int_gameIndex";
    public static final String ARG_GAME_LEVEL = "arg_int_gameLevel";
    public static final String ARG_GAME_ROUND = "arg_int_gameRound";
    public static final String ARG_GAME_FRAGMENT_CLASS = "arg_class_gameFragment";
    public static final String ARG_THEME_ID = "arg_int_ThemeId";
    public static final String ARG_ANIMAL_ANIMATION_BUILDER_CLASS = "arg_class_animalAnimationBuilder";


    @Override
    public View getView() {
        return rootView == null ? super.getView() : rootView;
    }

    @Override
    public Context getContext() {
        return wrappedContext == null ? super.getContext() : wrappedContext;
    }

    /**
     * Unchecked cast of the stored Serializable; it returns null if the key is absent.
     */
    protected final Class<? extends GameFragment> getGameFragmentClass() {
        return (Class) getArguments().getSerializable(ARG_GAME_FRAGMENT_CLASS);
    }
}
