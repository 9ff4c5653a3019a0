/*
 * Holds one book page: its image, an optional text resource, and the text's colour, alignment, box
 * height and top position, with the last two as fractions of the pager height. The short
 * constructor sets the top to 0, the alignment to inherited and the colour to 0.
 */
package de.drarilia.kinder.games.pixi;

import android.view.View;

public class PixiPage {
    /**
     * A textResId of 0 means no text, and a textColor of 0 makes the adapter use its default blue.
     */
    final public int imageResId, textResId, textColor, textAlignment;
    final public double textHeight, textY;

    public PixiPage(int imageResId, int textResId, double textHeight) {
        this(imageResId, textResId, textHeight, 0, View.TEXT_ALIGNMENT_INHERIT, 0);
    }

    public PixiPage(int imageResId, int textResId, double textHeight, double textY, int textAlignment, int textColor) {
        this.imageResId = imageResId;
        this.textResId = textResId;
        this.textHeight = textHeight;
        this.textY = textY;
        this.textAlignment = textAlignment;
        this.textColor = textColor;
    }
}
