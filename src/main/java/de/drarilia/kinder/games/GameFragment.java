/*
 * Base for game screens: it builds the themed container layout, hides both toolbars, wires the
 * close button to the activity's back action and places the subclass's game and decoration views
 * into their containers. Once the views exist it calls prepareAndStartGame, so subclasses can look
 * up their views there. A click lock lets subclasses block taps while an earlier one is still
 * being handled.
 */
package de.drarilia.kinder.games;

import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import de.elvivio.content.ContextHelper;
import de.drarilia.kinder.R;
import de.drarilia.kinder.preview.BaseGameFragment;

import java.util.Random;

public abstract class GameFragment extends BaseGameFragment {

    /**
     * One shared generator for the subclasses' random choices.
     */
    protected final Random rand = new Random();

    protected LayoutInflater wrappedInflater;

    /**
     * Only set and read by subclasses; this class never checks it before dispatching clicks.
     */
    private boolean clickLock = false;
    protected boolean getClickLock() {
        return clickLock;
    }
    protected void setClickLock(boolean clickLock) {
        this.clickLock = clickLock;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The arguments must carry ARG_THEME_ID; the theme decides the container layout and
        // its styling.
        wrappedContext = new ContextThemeWrapper(super.getContext(), getArguments().getInt(ARG_THEME_ID));
        wrappedInflater = LayoutInflater.from(getContext());

        // The container layout is not fixed but read from the gameContainerLayout attribute of the
        // theme, so each theme can bring its own.
        rootView = wrappedInflater.inflate(ContextHelper.resolveAttributeResourceId(getContext(), R.attr.gameContainerLayout), null, false);

        // Hide bottom toolbar
        View toolbar = findViewById(R.id.container_bottom);
        toolbar.setVisibility(View.GONE);

        View topToolbar = findViewById(R.id.container_level);
        topToolbar.setVisibility(View.GONE);

        View closeButton = findViewById(R.id.toolbar_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Any failure, such as the fragment no longer being attached, is swallowed and
                    // the close tap then does nothing.
                    GameFragment.this.getActivity().onBackPressed();
                } catch (Exception ex) {
                    // Ignored
                }
            }
        });

        View gameView = createGameView();
        // A subclass may return null, as DummyGameFragment does, and the game container then stays
        // empty.
        if (gameView != null) {
            ViewGroup gameContainer = findViewById(R.id.container_game);
            gameContainer.addView(gameView);
        }

        View decorationView = createDecorationView();
        if (decorationView != null) {
            // Decoration for round bar
            ViewGroup roundBar = findViewById(R.id.container_roundBarDecoration);
            roundBar.addView(decorationView);
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        prepareAndStartGame();
    }

    /**
     * Creates a fresh instance of getGameFragmentClass through its no-argument constructor; on
     * either reflection failure it returns null.
     */
    protected Fragment createNewGameFragment() {
        try {
            return getGameFragmentClass().newInstance();
        } catch (java.lang.InstantiationException e) {
            return null;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return null;
    }

    protected View createDecorationView() {
        return null;
    }

    protected abstract View createGameView();
    protected abstract void prepareAndStartGame();
}
