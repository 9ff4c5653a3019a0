/*
 * A FrameLayout that caps its measured width and height at optional maximums read from the
 * boundedWidth and boundedHeight layout attributes. The constructors that take attributes read
 * both limits once through updateBounds, and onMeasure shrinks the parent's offered size before
 * normal FrameLayout measuring runs.
 */
package de.drarilia.kinder.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import de.drarilia.kinder.R;

public class BoundedFrameLayout extends FrameLayout {
    private int boundedWidth;
    private int boundedHeight;

    public BoundedFrameLayout(Context context) {
        super(context);
        // No attributes are available here, so 0 leaves both sides unbounded.
        boundedWidth = 0;
        boundedHeight = 0;
    }

    public BoundedFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        updateBounds(attrs);
    }

    public BoundedFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        updateBounds(attrs);
    }

    public BoundedFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        updateBounds(attrs);
    }

    private void updateBounds(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.BoundedFrameLayout);

        // A missing attribute falls back to 0, which onMeasure treats as no limit.
        boundedWidth = a.getDimensionPixelSize(R.styleable.BoundedFrameLayout_boundedWidth, 0);
        boundedHeight = a.getDimensionPixelSize(R.styleable.BoundedFrameLayout_boundedHeight, 0);

        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int measureWidth = MeasureSpec.getSize(widthMeasureSpec);

        // The cap applies only when it is smaller than what the parent offers, and the mode is
        // kept: a boundedWidth of 600px under AT_MOST 1080 becomes AT_MOST 600, while an offer of
        // 500 is left unchanged. A spec whose size is 0 is never capped.
        if (boundedWidth > 0 && boundedWidth < measureWidth) {
            int measureMode = MeasureSpec.getMode(widthMeasureSpec);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(boundedWidth, measureMode);
        }

        int measureHeight = MeasureSpec.getSize(heightMeasureSpec);

        if (boundedHeight > 0 && boundedHeight < measureHeight) {
            int measureMode = MeasureSpec.getMode(heightMeasureSpec);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(boundedHeight, measureMode);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
