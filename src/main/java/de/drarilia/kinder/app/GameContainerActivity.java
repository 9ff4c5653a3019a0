/*
 * Hosts game and Pixi screens inside a fragment container activity. startGame packs a
 * GameDefinition into intent extras: theme, enum position, fragment and animation builder classes,
 * and levels. It names GamePreviewFragment as the contained fragment and starts the activity for a
 * result delivered to the given callback. startPixi puts the same values, without levels, into a
 * Bundle and lets FragmentUtil open PixiPreviewFragment in this activity. On each resume, a
 * contained GameFragment is reported as an analytics screen.
 */
package de.drarilia.kinder.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

import de.elvivio.app.ActivityStarter;
import de.elvivio.app.FragmentContainerActivity;
import de.elvivio.app.FragmentUtil;
import de.elvivio.content.ContextHelper;
import de.drarilia.kinder.R;
import de.drarilia.kinder.games.GameFragment;
import de.drarilia.kinder.model.GameDefinition;
import de.drarilia.kinder.model.PixiDefinition;
import de.drarilia.kinder.preview.BaseGameFragment;
import de.drarilia.kinder.preview.GamePreviewFragment;
import de.drarilia.kinder.preview.PixiPreviewFragment;

public class GameContainerActivity extends FragmentContainerActivity {

    public static void startGame(ActivityStarter activityStarter, ActivityStarter.OnActivityResultCallback callback, final Context context, GameDefinition definition) {
        Intent intent = new Intent(context, GameContainerActivity.class);
        intent.putExtra(BaseGameFragment.ARG_THEME_ID, definition.themeResId);
        // The enum position of the definition is passed as the game index.
        intent.putExtra(BaseGameFragment.ARG_GAME_INDEX, definition.ordinal());
        intent.putExtra(BaseGameFragment.ARG_GAME_FRAGMENT_CLASS, definition.gameFragmentClass);
        intent.putExtra(BaseGameFragment.ARG_ANIMAL_ANIMATION_BUILDER_CLASS, definition.animationBuilderClass);
        intent.putExtra(BaseGameFragment.ARG_LEVELS, definition.levels);
        intent.putExtra(EXTRA_FRAGMENT_CLASSNAME, GamePreviewFragment.class.getName());
        // Wrapping the context in the game's theme makes R.attr.gameTitle resolve against that
        // theme. The resulting string resource id is then loaded as the title.
        int titleRes = ContextHelper.resolveAttributeResourceId(new ContextThemeWrapper(context, definition.themeResId), R.attr.gameTitle);
        intent.putExtra(EXTRA_TITLE, context.getResources().getString(titleRes));
        // Request code 0 is used; the result reaches the caller through the callback rather than
        // through the code.
        activityStarter.startActivityForResultWithCallback(callback, intent, 0);
    }

    public static void startPixi(Context context, PixiDefinition definition, CharSequence title) {
        Bundle args = new Bundle();
        args.putInt(BaseGameFragment.ARG_THEME_ID, definition.themeResId);
        args.putInt(BaseGameFragment.ARG_GAME_INDEX, definition.ordinal());
        args.putSerializable(BaseGameFragment.ARG_GAME_FRAGMENT_CLASS, definition.gameFragmentClass);
        args.putSerializable(BaseGameFragment.ARG_ANIMAL_ANIMATION_BUILDER_CLASS, definition.animationBuilderClass);
        new FragmentUtil(context).startFragmentAsActivity(PixiPreviewFragment.class, GameContainerActivity.class,
                title, args);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUseDefaultAnimation(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only game fragments are tracked, and the screen id is derived from the fragment's
        // concrete class.
        if(getContainedFragment() instanceof GameFragment){
            KinderApp.getInstance().sendTrackingScreen(this, TrackingIds.getIdForInGame(getContainedFragment().getClass()));
        }
    }
}
