/*
 * Draws a bitmap scaled to the canvas height and repeated sideways, scrolled by an offset in
 * canvas pixels. setOffset stores the scroll position and invalidates. draw then maps the visible
 * canvas span onto a window of bitmap columns, splitting it in two where the window crosses the
 * bitmap's right edge.
 */
package de.drarilia.kinder.games.eiszapfen;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class HorizontallyTiledBitmapDrawable extends Drawable {
    private final Bitmap bitmap;
    private final Paint paint;
    /**
     * Horizontal scroll in canvas pixels; it may be negative or exceed the bitmap width, and draw
     * wraps it.
     */
    private int offset;

    public HorizontallyTiledBitmapDrawable(final Bitmap bitmap) {
        this.bitmap = bitmap;
        this.paint = new Paint(Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
    }

    @Override
    public void draw(final Canvas canvas) {
        final double heightUnitWidth = (double) canvas.getWidth() / canvas.getHeight();
        // Number of bitmap columns that fill the canvas width once the bitmap height is scaled to
        // the canvas height; a 1000x500 canvas with a 250 px tall bitmap shows 500 columns.
        final double bitmapWidth = heightUnitWidth * bitmap.getHeight();

        // Converts the canvas offset to bitmap columns: offset 600 on that canvas gives
        // 600*250/500 = 300.
        final int offsetX = offset * bitmap.getHeight() / canvas.getHeight();
        int leftBitmapPosition = offsetX % bitmap.getWidth();
        int rightBitmapPosition = (offsetX + (int) bitmapWidth) % bitmap.getWidth();
        // wrap negative offsets into the bitmap range
        while (leftBitmapPosition < 0) leftBitmapPosition += bitmap.getWidth();
        while (rightBitmapPosition < 0) rightBitmapPosition += bitmap.getWidth();

        final float width = canvas.getWidth();
        // With a 2000 px wide bitmap, offset 3800 gives left 1900 and right 400, so the window
        // wraps and takes the two-part branch; equal positions also land there.
        if (leftBitmapPosition < rightBitmapPosition) {
            drawBitmap(canvas, leftBitmapPosition, rightBitmapPosition, 0, width - 1);
        } else {
            // two parts
            final float leftCanvasWidth = (float) (bitmap.getWidth() - leftBitmapPosition) / bitmap.getHeight() * canvas.getHeight();
            // The left part covers bitmap columns 1900..1999, scaled to 100/250*500 = 200 canvas
            // px; the extra half pixel makes it overlap the right part at the seam.
            drawBitmap(canvas, leftBitmapPosition, bitmap.getWidth() - 1, 0, leftCanvasWidth + 0.5f);
            drawBitmap(canvas, 0, rightBitmapPosition, leftCanvasWidth, width - 1);
        }
    }

    private void drawBitmap(final Canvas canvas, final int left, final int right, final float canvasLeft, final float canvasRight) {
        final Rect bitmapRect = new Rect(left, 0, right, bitmap.getHeight() - 1);
        final RectF canvasRect = new RectF(canvasLeft, 0, canvasRight, canvas.getHeight() - 1);
        canvas.drawBitmap(bitmap, bitmapRect, canvasRect, paint);
    }

    @Override
    public int getIntrinsicHeight() {
        return bitmap.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public int getAlpha() {
        return paint.getAlpha();
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        // Translucent when the bitmap has an alpha channel or the paint alpha is below 255.
        return (bitmap.hasAlpha() || paint.getAlpha() < 255)
                ? PixelFormat.TRANSLUCENT : PixelFormat.OPAQUE;
    }

    public void setOffset(final int offset) {
        this.offset = offset;
        invalidateSelf();
    }

    public int getOffset() {
        return offset;
    }
}
