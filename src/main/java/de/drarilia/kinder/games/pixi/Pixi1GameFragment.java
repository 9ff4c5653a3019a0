package de.drarilia.kinder.games.pixi;

import android.view.View;

import de.drarilia.kinder.R;

public class Pixi1GameFragment extends PixiGameFragment {
    /**
     * Only the first and last pages use the full constructor, placing their centred text at 85% and
     * 75% of the pager height. The last page overrides the default blue colour. The other numbers
     * are text heights as fractions of the pager height.
     */
    private static final PixiPage[] PAGES = new PixiPage[]{
            new PixiPage(R.drawable.pixi1_game_object01, R.string.pixi1_game_object01, 0.1, 0.85, View.TEXT_ALIGNMENT_CENTER, 0),
            new PixiPage(R.drawable.pixi1_game_object02, R.string.pixi1_game_object02, 0.45),
            new PixiPage(R.drawable.pixi1_game_object03, R.string.pixi1_game_object03, 0.45),
            new PixiPage(R.drawable.pixi1_game_object04, R.string.pixi1_game_object04, 0.3),
            new PixiPage(R.drawable.pixi1_game_object05, R.string.pixi1_game_object05, 0.25),
            new PixiPage(R.drawable.pixi1_game_object06, R.string.pixi1_game_object06, 0.35),
            new PixiPage(R.drawable.pixi1_game_object07, R.string.pixi1_game_object07, 0.15),
            new PixiPage(R.drawable.pixi1_game_object08, R.string.pixi1_game_object08, 0.2, 0.75, View.TEXT_ALIGNMENT_CENTER, R.color.green01),
    };

    @Override
    PixiPage[] getPages() {
        return PAGES;
    }
}
