/*
 * Draws a filled pie slice whose angle follows the drawable's level, so a ProgressBar's progress
 * shows as a growing circle sector. A level change only triggers a redraw; draw then turns the
 * current level into degrees within the current bounds.
 */
package de.drarilia.kinder.games.eiszapfen;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Progress drawable for a ProgressBar: fills a pie of its level (0 to 10000), from the top,
 * clockwise.
 */
public class CircleProgressDrawable extends Drawable {

    private static final float MAX_LEVEL = 10000f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public void setColor(int color) {
        paint.setColor(color);
        invalidateSelf();
    }

    @Override
    protected boolean onLevelChange(int level) {
        invalidateSelf();
        // Returning true tells the caller that the drawable's look changed with the new level.
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        oval.set(getBounds());
        // The start angle of -90 degrees is the top, and the sweep is level/10000 of a full turn.
        // For example, level 2500 gives 90 degrees, a clockwise quarter circle. useCenter true
        // joins both ends to the centre, which makes it a pie.
        canvas.drawArc(oval, -90, 360f * getLevel() / MAX_LEVEL, true, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
