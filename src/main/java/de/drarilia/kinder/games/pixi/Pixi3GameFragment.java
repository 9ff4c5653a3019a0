/*
 * Supplies the fifteen pages of this book to the shared pager in PixiGameFragment. Apart from the
 * first and last entries, each page gives only its image, its text and a text box height as a
 * fraction of the pager height, so the box sits at the top with inherited alignment in the default
 * blue. The last page centres its text at 75% of the height in green.
 */
package de.drarilia.kinder.games.pixi;

import android.view.View;

import de.drarilia.kinder.R;

public class Pixi3GameFragment extends PixiGameFragment {
    /**
     * The first entry passes 0 as its text resource and 0 as its height, so no text is set on it
     * and its text box is laid out with zero height.
     */
    private static final PixiPage[] PAGES = new PixiPage[]{
            new PixiPage(R.drawable.pixi3_game_object01, 0, 0),
            new PixiPage(R.drawable.pixi3_game_object02, R.string.pixi3_game_object02, 0.4),
            new PixiPage(R.drawable.pixi3_game_object03, R.string.pixi3_game_object03, 0.35),
            new PixiPage(R.drawable.pixi3_game_object04, R.string.pixi3_game_object04, 0.35),
            new PixiPage(R.drawable.pixi3_game_object05, R.string.pixi3_game_object05, 0.3),
            new PixiPage(R.drawable.pixi3_game_object06, R.string.pixi3_game_object06, 0.35),
            new PixiPage(R.drawable.pixi3_game_object07, R.string.pixi3_game_object07, 0.3),
            new PixiPage(R.drawable.pixi3_game_object08, R.string.pixi3_game_object08, 0.35),
            new PixiPage(R.drawable.pixi3_game_object09, R.string.pixi3_game_object09, 0.35),
            new PixiPage(R.drawable.pixi3_game_object10, R.string.pixi3_game_object10, 0.3),
            new PixiPage(R.drawable.pixi3_game_object11, R.string.pixi3_game_object11, 0.3),
            new PixiPage(R.drawable.pixi3_game_object12, R.string.pixi3_game_object12, 0.25),
            new PixiPage(R.drawable.pixi3_game_object13, R.string.pixi3_game_object13, 0.3),
            new PixiPage(R.drawable.pixi3_game_object14, R.string.pixi3_game_object14, 0.35),
            new PixiPage(R.drawable.pixi3_game_object15, R.string.pixi3_game_object15, 0.2, 0.75, View.TEXT_ALIGNMENT_CENTER, R.color.green01),
    };

    /**
     * The array order is the page order; its length is the pager's page count, read again on each
     * call.
     */
    @Override
    PixiPage[] getPages() {
        return PAGES;
    }
}
