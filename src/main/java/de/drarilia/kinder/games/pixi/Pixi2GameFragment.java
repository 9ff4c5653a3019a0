/*
 * Supplies the eight pages of this book to the shared pager in PixiGameFragment. The first and
 * last pages use the full constructor, centring their text at 85% and 75% of the pager height, and
 * only the last page sets a colour, green. The other pages give just a text height fraction, so
 * their text box starts at the top with inherited alignment in the default blue.
 */
package de.drarilia.kinder.games.pixi;

import android.view.View;

import de.drarilia.kinder.R;

public class Pixi2GameFragment extends PixiGameFragment {
    private static final PixiPage[] PAGES = new PixiPage[]{
            new PixiPage(R.drawable.pixi2_game_object01, R.string.pixi2_game_object01, 0.1, 0.85, View.TEXT_ALIGNMENT_CENTER, 0),
            new PixiPage(R.drawable.pixi2_game_object02, R.string.pixi2_game_object02, 0.45),
            new PixiPage(R.drawable.pixi2_game_object03, R.string.pixi2_game_object03, 0.25),
            new PixiPage(R.drawable.pixi2_game_object04, R.string.pixi2_game_object04, 0.25),
            new PixiPage(R.drawable.pixi2_game_object05, R.string.pixi2_game_object05, 0.4),
            new PixiPage(R.drawable.pixi2_game_object06, R.string.pixi2_game_object06, 0.3),
            new PixiPage(R.drawable.pixi2_game_object07, R.string.pixi2_game_object07, 0.35),
            new PixiPage(R.drawable.pixi2_game_object08, R.string.pixi2_game_object08, 0.2, 0.75, View.TEXT_ALIGNMENT_CENTER, R.color.green01),
    };

    /**
     * The adapter reads this array for the page count and for each position, so the array order is
     * the page order.
     */
    @Override
    PixiPage[] getPages() {
        return PAGES;
    }
}
