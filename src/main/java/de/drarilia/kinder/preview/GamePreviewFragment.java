package de.drarilia.kinder.preview;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import de.elvivio.view.ViewUtils;
import de.drarilia.kinder.R;
import de.drarilia.kinder.app.KinderApp;

/**
 * Preview for games with levels: the start button launches at the level recorded for
 * ARG_GAME_INDEX in the app's game list, always at round 0. On every resume it refreshes the level
 * icons, one per child of the button container: it shows as many as ARG_LEVELS, enables those up
 * to the recorded progress and lets a tap start that level directly under the shared click lock.
 */
public class GamePreviewFragment extends BaseGamePreviewFragment {

    @Override
    public void onResume() {
        super.onResume();
        // Refreshed on each resume so that progress made in a game shows up after returning.
        updateLevelStatus();
    }

    @Override
    protected void onClickStartGame() {
        Bundle args = getGameArguments(getCurrentLevelProgress(), 0);

        startGame(args);
    }

    /**
     * Copies every preview argument and then sets or overwrites the level and round.
     */
    private Bundle getGameArguments(int level, int round) {
        Bundle args = new Bundle();
        args.putAll(getArguments());
        args.putInt(ARG_GAME_LEVEL, level);
        args.putInt(ARG_GAME_ROUND, round);

        return args;
    }

    private int getCurrentLevelProgress() {
        // getInt gives 0 when the key is absent, which selects the first game.
        int gameIndex = getArguments().getInt(ARG_GAME_INDEX);

        // ARG_GAME_INDEX is an index into the app's game list.
        return KinderApp.getInstance().getGames().get(gameIndex).getLevel();
    }

    private void updateLevelStatus() {
        final int levels = getArguments().getInt(ARG_LEVELS);
        // With a single level, the icon container and its header are hidden and only the start
        // button remains.
        final boolean singleLevel = levels == 1;

        final ViewGroup buttonContainer = findViewById(R.id.container_buttons);
        buttonContainer.setVisibility(singleLevel ? View.INVISIBLE : View.VISIBLE);

        findViewById(R.id.header_buttons).setVisibility(singleLevel ? View.INVISIBLE : View.VISIBLE);
        if (!singleLevel) {
            for (int i = 0; i < buttonContainer.getChildCount(); i++) {
                View levelIcon = buttonContainer.getChildAt(i);
                // Copied into a final local so the click listener captures this iteration's index.
                final int levelIndex = i;
                levelIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!getClickLock()) {
                            setClickLock(true);
                            startGame(getGameArguments(levelIndex, 0));
                        }
                    }
                });

                // For example, with levels = 5 and eight child icons, children 5 to 7 are set to
                // GONE.
                levelIcon.setVisibility(levels > i ? View.VISIBLE : View.GONE);

                // i is passed as the varargs value that the runnable reads back as args[0].
                ViewUtils.runOnChildViews(levelIcon, new ViewUtils.ViewRunnable() {
                    @Override
                    public void run(View view, Object... args) {
                        int stage = (int) args[0];
                        int levelProgress = getCurrentLevelProgress();

                        // With progress 2, stages 0 to 2 are enabled and stages 0 and 1 are also
                        // activated; stage 2 is enabled but not activated.
                        view.setEnabled(stage <= levelProgress);
                        view.setActivated(stage < levelProgress);
                    }
                }, i);
            }
        }

    }
}
