/*
 * Holds an icicle's type with its top and bottom physics parts; only the bottom can be reassigned.
 */
package de.drarilia.kinder.games.eiszapfen;

public class Icicle {
    public final int type;
    public final IciclePart top;
    public IciclePart bottom;

    public Icicle(final int type, final IciclePart top, final IciclePart bottom) {
        this.type = type;
        this.top = top;
        this.bottom = bottom;
    }
}
