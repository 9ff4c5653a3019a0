/*
 * Draws one layer of the slingshot: a strip from a fixed anchor on the slingshot image to a
 * movable end point, with the image painted over it at the view's top right. Slingshot makes one
 * back and one front instance, picks the image and anchor with setFront, and moves the end through
 * setStripEnd in view-relative coordinates. The view asks for the image size times WIDTH_FACTOR
 * and HEIGHT_FACTOR, leaving room left of and below the image for the stretched strip.
 */
package de.drarilia.kinder.games.apfelschnitz;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import de.drarilia.kinder.R;

public class SlingshotView extends View {
    /**
     * The image fills 1/5 of the width and 0.6 of the height, matching drawableRect in onDraw.
     */
    private static final float WIDTH_FACTOR = 5;
    private static final float HEIGHT_FACTOR = 1.6666666f;

    private final Paint paint = new Paint();

    private PointF anchor;
    private PointF end = new PointF();
    private BitmapDrawable slingshotDrawable;
    private RectF drawableRect = new RectF();

    public SlingshotView(Context context) {
        super(context);
        init();
    }

    public SlingshotView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SlingshotView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SlingshotView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * No drawable or anchor exists yet, so onDraw returns early until setFront has been called.
     */
    public void init() {
        resetStripEnd();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (slingshotDrawable == null) {
            return;
        }

        paint.setStrokeCap(Paint.Cap.BUTT);
        paint.setColor(0xFF351307);
        paint.setStrokeWidth(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics()));

        // The image goes into the right 20% and top 60% of the canvas, the share the factors
        // reserve for it.
        drawableRect.left = canvas.getWidth() * 0.8f;
        drawableRect.top = 0;
        drawableRect.right = canvas.getWidth() - 1;
        drawableRect.bottom = canvas.getHeight() * 0.6f;

        // The line is drawn before the image, so the image covers its start at the anchor.
        Bitmap bm = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bm);
        // The anchor is relative to the image and the end is relative to the whole view. In a view
        // 500 px wide, the front anchor x 0.2 maps to 400 + 0.2 × 100 = 420 px.
        c.drawLine(
                (drawableRect.left + anchor.x * canvas.getWidth() / WIDTH_FACTOR),
                (drawableRect.top + anchor.y * canvas.getHeight() / HEIGHT_FACTOR),
                end.x * canvas.getWidth(),
                end.y * canvas.getHeight(), paint);
        c.drawBitmap(slingshotDrawable.getBitmap(), null, drawableRect, null);

        canvas.drawBitmap(bm, 0, 0, null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (slingshotDrawable == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            float width = slingshotDrawable.getIntrinsicWidth() * WIDTH_FACTOR;
            float height = slingshotDrawable.getIntrinsicHeight() * HEIGHT_FACTOR;
            setMeasuredDimension(getMeasurement((int)width, widthMeasureSpec), getMeasurement((int)height, heightMeasureSpec));
        }
    }

    /**
     * AT_MOST caps the wanted size, EXACTLY takes the given size, and UNSPECIFIED uses the wanted
     * size.
     */
    private int getMeasurement(int wanted, int measureSpec) {
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);
        switch(mode) {
            case MeasureSpec.AT_MOST: {
                return Math.min(wanted, size);
            }
            case MeasureSpec.EXACTLY: {
                return size;
            }
            default: {
                return wanted;
            }
        }
    }

    public void setStripEnd(float relX, float relY) {
        end.x = relX;
        end.y = relY;
        invalidate();
    }

    public void resetStripEnd() {
        // The resting end lies just left of and below the centre, at (0.85, 0.2).
        setStripEnd(getRelativeSlingshotCenterX() - 0.05f, getRelativeSlingshotCenterY() + 0.1f);
    }

    public void setFront(boolean front) {
        if (front) {
            slingshotDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.apfelschnitz_game_slingshot_front);
            // Each layer has its own anchor point on its image.
            anchor = new PointF(0.2f, 0.18f);
        } else {
            slingshotDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.apfelschnitz_game_slingshot);
            anchor = new PointF(0.85f, 0.2f);
        }
        requestLayout();
        invalidate();
    }

    /**
     * The centre (0.9, 0.1) lies inside the image area; Slingshot measures touch distance and the
     * stretch vector from it.
     */
    public float getRelativeSlingshotCenterX() {
        return 0.9f;
    }

    public float getRelativeSlingshotCenterY() {
        return 0.1f;
    }
}
