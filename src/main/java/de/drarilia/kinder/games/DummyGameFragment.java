/*
 * Shows no game view and, half a second after the game starts, ends the round as won with no used
 * files, so each round passes by itself.
 */
package de.drarilia.kinder.games;

import android.os.Handler;
import android.view.View;

import de.elvivio.task.SafeRunnable;

public class DummyGameFragment extends LevelsAndRoundsGameFragment {

    @Override
    protected View createGameView() {
        return null;
    }

    @Override
    protected void prepareAndStartGame() {
        new Handler().postDelayed(new SafeRunnable() {
            @Override
            public void safeRun() {
                finishRound(true, null);
            }
        }, 500);
    }
}
