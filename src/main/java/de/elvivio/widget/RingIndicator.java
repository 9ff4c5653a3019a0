/*
 * Draws a circular progress ring around a filled inner circle, with two text lines at its centre.
 * The smaller side of the view sets the stroke, radius and text size on every draw, so the ring
 * scales with its bounds and stays centred along the longer side. The setters store progress,
 * colour or text and then call invalidate, and onDraw reads that state.
 */
package de.elvivio.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that shows progress from 0 to 360 degrees around a filled inner circle, with two centred
 * text lines.
 */
public class RingIndicator extends View {

    /**
     * Progress is in degrees: a full ring is 360, and the value goes straight to drawArc as the
     * sweep.
     */
    private static final float MAX_PROGRESS = 360f;

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint innerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private final String[] textLines = {"", ""};
    private float progress = 0;

    public RingIndicator(Context context) {
        this(context, null);
    }

    public RingIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(Color.WHITE);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setColor(0x40FFFFFF);
        innerPaint.setColor(Color.DKGRAY);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public float getMaxProgress() {
        return MAX_PROGRESS;
    }

    public float getProgress() {
        return progress;
    }

    /**
     * @param progress degrees of the ring to fill, kept within 0 and {@link #getMaxProgress()}
     */
    public void setProgress(float progress) {
        // Clamped before storing: 400 becomes 360 and -5 becomes 0.
        this.progress = Math.max(0, Math.min(MAX_PROGRESS, progress));
        invalidate();
    }

    public void setInnerBackgroundColor(int color) {
        innerPaint.setColor(color);
        invalidate();
    }

    public void setTextLine(int line, String text) {
        textLines[line] = text != null ? text : "";
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        float stroke = size / 10f;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Example for a 200 x 300 view: size 200, stroke 20, radius 90, so the stroke spans 80 to
        // 100 and touches the short sides. The inner circle below gets radius 80, which meets the
        // stroke's inner edge.
        float radius = (size - stroke) / 2f;
        ringPaint.setStrokeWidth(stroke);
        trackPaint.setStrokeWidth(stroke);
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawCircle(cx, cy, radius - stroke / 2f, innerPaint);
        canvas.drawOval(oval, trackPaint);
        // -90 starts the sweep at the top, and it runs clockwise over the translucent track.
        canvas.drawArc(oval, -90, progress, false, ringPaint);
        textPaint.setTextSize(size / 6f);
        // A baseline at centre minus descent puts this line's bottom on the centre. The next
        // line's baseline at centre minus ascent (ascent is negative) puts its top there.
        canvas.drawText(textLines[0], cx, cy - textPaint.descent(), textPaint);
        canvas.drawText(textLines[1], cx, cy - textPaint.ascent(), textPaint);
    }
}
