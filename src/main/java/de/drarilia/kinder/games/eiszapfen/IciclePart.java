/*
 * Pairs a Box2D body with the view that displays it, so both can be handled together.
 */
package de.drarilia.kinder.games.eiszapfen;

import android.view.View;

import org.jbox2d.dynamics.Body;

public class IciclePart {
    public final Body body;
    public final View view;

    public IciclePart(final Body body, final View view) {
        this.body = body;
        this.view = view;
    }
}
