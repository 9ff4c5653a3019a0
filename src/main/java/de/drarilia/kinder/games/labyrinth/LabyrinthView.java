/*
 * Draws a labyrinth as strokes: each pair of wall cells that sit next to each other, across or
 * down, in the labyrinth's bitmap grid is joined by a line between the two cell centres. Wall
 * colour and width come from XML attributes or the setters, and both go into one shared Paint.
 * Measuring keeps the view at the labyrinth's width-to-height aspect, so the grid scales evenly.
 * setLabyrinth starts a new layout and a redraw. Until it is called, nothing is drawn and the view
 * measures as a 5 by 5 square.
 */
package de.drarilia.kinder.games.labyrinth;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import de.drarilia.kinder.R;

public class LabyrinthView extends View {
    private final Paint paint = new Paint();
    /**
     * Stays null until setLabyrinth is called; onDraw then draws nothing and onMeasure falls back
     * to a 5 by 5 size.
     */
    private Labyrinth labyrinth;

    public LabyrinthView(Context context) {
        super(context);
    }

    public LabyrinthView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public LabyrinthView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }

    public LabyrinthView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        readAttributes(context, attrs);
    }

    /**
     * Walks only the attributes actually set in XML, using getIndexCount and getIndex, so any
     * attribute left out keeps the Paint's current value.
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        // The other constructors pass attrs straight through, and it may be null.
        if (attrs == null)
            return;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LabyrinthView);
        for (int i = 0, indexCount = a.getIndexCount(); i < indexCount; i++) {
            int attr = a.getIndex(i);
            switch (attr) {
                case R.styleable.LabyrinthView_wallColor:
                    setWallColor(a.getColor(attr, Color.BLACK));
                    break;
                case R.styleable.LabyrinthView_wallWidth:
                    setWallWidth(a.getDimensionPixelSize(attr, 1));
                    break;
            }
        }
        // The TypedArray must be recycled once all values have been read from it.
        a.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Round caps fill the joint where a horizontal and a vertical segment meet at a shared
        // cell centre, so corners show no notch.
        paint.setStrokeCap(Paint.Cap.ROUND);
        if (labyrinth == null) {
            return;
        }
        // Draws into a new off-screen bitmap the size of the canvas on every frame, then copies it
        // onto the view's canvas in one call.
        Bitmap bmp = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
        drawLabyrinth(new Canvas(bmp));
        canvas.drawBitmap(bmp, 0, 0, null);
    }

    private void drawLabyrinth(Canvas canvas) {
        // Horizontal pass. prevBlack is reset for each row so no segment wraps from the end of one
        // row to the start of the next; walls at x=2,3,4 give the segments 2-3 and 3-4.
        for (int y = 0; y < labyrinth.getBitmapHeight(); y++) {
            boolean prevBlack = false;
            for (int x = 0; x < labyrinth.getBitmapWidth(); x++) {
                boolean black = labyrinth.isWall(x, y);
                if (prevBlack && black) {
                    drawWall(canvas, x - 1, y, x, y);
                }
                prevBlack = black;
            }
        }
        // Vertical pass, the same as above but down each column, so a single wall cell with no
        // wall neighbour gets no stroke at all.
        for (int x = 0; x < labyrinth.getBitmapWidth(); x++) {
            boolean prevBlack = false;
            for (int y = 0; y < labyrinth.getBitmapHeight(); y++) {
                boolean black = labyrinth.isWall(x, y);
                if (prevBlack && black) {
                    drawWall(canvas, x, y - 1, x, y);
                }
                prevBlack = black;
            }
        }
    }

    private void drawWall(Canvas canvas, int x1, int y1, int x2, int y2) {
        canvas.drawLine(getViewX(x1), getViewY(y1), getViewX(x2), getViewY(y2), paint);
    }

    /**
     * Splits the view width into getBitmapWidth equal columns and returns the centre of column x;
     * with a width of 300 and 10 columns, column 0 maps to 15 and column 3 maps to 105.
     */
    private float getViewX(int x) {
        return (x + 0.5f) * (getWidth() / (float) labyrinth.getBitmapWidth());
    }

    private float getViewY(int y) {
        return (y + 0.5f) * (getHeight() / (float) labyrinth.getBitmapHeight());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = 5;
        int h = 5;
        if (labyrinth != null) {
            w = labyrinth.getWidth();
            h = labyrinth.getHeight();
        }
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        float myDisplayAspect = (float) w / h;
        // Under UNSPECIFIED the labyrinth's own width and height are used as pixel sizes; AT_MOST
        // and EXACTLY both take the offered size.
        int viewWidth = widthMode == MeasureSpec.UNSPECIFIED ? w : widthSize;
        int viewHeight = heightMode == MeasureSpec.UNSPECIFIED ? h : heightSize;
        float viewAspect = (float) viewWidth / viewHeight;
        // Shrinks whichever side is too long for the aspect. For a 4x3 labyrinth (aspect 1.33)
        // offered 800x300, viewAspect is 2.67, so the width becomes 300*1.33 = 400 and the result
        // is 400x300.
        if (viewAspect > myDisplayAspect) {
            viewWidth = (int) (viewHeight * myDisplayAspect);
        } else if (viewAspect < myDisplayAspect) {
            viewHeight = (int) (viewWidth / myDisplayAspect);
        }
        setMeasuredDimension(viewWidth, viewHeight);
    }

    /**
     * The new labyrinth may have a different aspect, so layout is requested as well as a redraw.
     */
    public void setLabyrinth(Labyrinth labyrinth) {
        this.labyrinth = labyrinth;
        requestLayout();
        invalidate();
    }

    /**
     * Pixel offset of the first cell's centre, truncated to int; 15 in the 300-wide, 10-column
     * example.
     */
    public int getCellsXOffset() {
        return (int) getViewX(0);
    }

    public int getCellsYOffset() {
        return (int) getViewY(0);
    }

    public void setWallColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    /**
     * Width in pixels; the XML path passes a value already converted by getDimensionPixelSize.
     */
    public void setWallWidth(float width) {
        paint.setStrokeWidth(width);
        invalidate();
    }
}
