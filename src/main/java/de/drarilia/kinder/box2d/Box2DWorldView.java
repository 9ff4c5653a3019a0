/*
 * A FrameLayout that keeps ordinary Android views on top of JBox2D bodies. Each registered child
 * has a body and a width in metres. Every onDraw pass scales, moves and rotates each child to
 * match its body's current position and angle. Metres become pixels through pixelsPerMeter after
 * the offsets are subtracted, and y is flipped so that world up is screen up. The map and offsets
 * share the view's monitor, so adding, removing and drawing do not interleave.
 */
package de.drarilia.kinder.box2d;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jbox2d.collision.AABB;
import org.jbox2d.collision.shapes.Shape;
import org.jbox2d.common.Transform;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.Fixture;

public class Box2DWorldView extends FrameLayout {

    private float offsetX;
    private float offsetY;
    private float pixelsPerMeter = 1f;
    /**
     * Children added through the plain FrameLayout addView overloads are not in this map, so
     * onDraw leaves them alone.
     */
    private Map<View, ViewInfo> infos = new HashMap<>();

    public Box2DWorldView(Context context) {
        super(context);
        init();
    }

    public Box2DWorldView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Box2DWorldView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public Box2DWorldView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        // A ViewGroup skips onDraw by default, and without this call the children would never be
        // repositioned.
        setWillNotDraw(false);
    }

    public void setPixelsPerMeter(float pixelsPerMeter) {
        this.pixelsPerMeter = pixelsPerMeter;
    }

    public float getPixelsPerMeter() {
        return pixelsPerMeter;
    }

    public synchronized void setOffsetX(float offsetX) {
        this.offsetX = offsetX;
    }

    public synchronized void setOffsetY(float offsetY) {
        this.offsetY = offsetY;
    }

    public synchronized float getOffsetX() {
        return this.offsetX;
    }

    public synchronized float getOffsetY() {
        return this.offsetY;
    }

    public synchronized void addView(View view, Body body) {
        // The default width is the full x extent of all fixtures in the body's own frame, ignoring
        // its angle; with no fixtures the box is null.
        AABB aabb = computeUntransformedAABB(body);
        float width = aabb.getExtents().x * 2;

        addView(view, body, width);
    }

    public synchronized void addView(View view, Body body, float width) {
        ViewInfo info = new ViewInfo();
        info.body = body;
        info.width = width;

        infos.put(view, info);
        // WRAP_CONTENT keeps the child's natural layout size, which the scale factors in onDraw
        // then stretch to the metre width.
        addView(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public synchronized void removeView(View view) {
        infos.remove(view);
        super.removeView(view);
    }

    public synchronized List<View> removeBody(Body body) {
        List<View> views = new LinkedList<>();
        Iterator<Map.Entry<View, ViewInfo>> iterator = infos.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<View, ViewInfo> entry = iterator.next();
            if (entry.getValue().body == body) {
                View view = entry.getKey();
                views.add(view);

                // Removal goes through the entry iterator, and super.removeView avoids touching
                // the map a second time through the override.
                iterator.remove();
                super.removeView(view);
            }
        }
        return views;
    }

    public synchronized float getWidthInMeters(View view) {
        ViewInfo info = infos.get(view);
        return info.width;
    }

    public synchronized float getHeightInMeters(View view) {
        // Height follows the child's laid-out aspect ratio; for example, a 200x100 pixel view that
        // is 2 m wide is 1 m tall.
        float ratio = view.getWidth() / (float) view.getHeight();
        ViewInfo info = infos.get(view);
        return info.width / ratio;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        for (Map.Entry<View, ViewInfo> entry : infos.entrySet()) {
            View view = entry.getKey();
            ViewInfo info = entry.getValue();

            // Before layout a child has height 0, which would divide by zero below, so it is
            // skipped this frame.
            if (view.getHeight() == 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Log.e("Debug", "Skip Frame");
                }
                continue;
            }

            float ratio = view.getWidth() / (float) view.getHeight();
            // Scaling happens about the view's pivot, which defaults to its centre, so the drawn
            // width becomes width in metres times pixelsPerMeter.
            view.setScaleX(metersToPixels(info.width) / view.getWidth());
            view.setScaleY(metersToPixels(info.width / ratio) / view.getHeight());

            Vec2 position = info.body.getPosition();
            // setX places the unscaled top-left corner, so half the laid-out size is subtracted to
            // centre the child; at 100 px/m, body x 3 and offsetX 1, a 50 px child goes at 175.
            view.setX(metersToPixels(position.x - offsetX) - view.getWidth() / 2.f);
            // Adding the view's height puts world y equal to offsetY on the bottom edge, with
            // larger y higher on screen.
            view.setY(-metersToPixels(position.y - offsetY) - view.getHeight() / 2.f + getHeight());

            // Box2D angles grow counter-clockwise and Android rotation grows clockwise, hence the
            // sign change.
            view.setRotation(- radiansToDegrees(info.body.getAngle()));
        }
    }

    private AABB computeUntransformedAABB(Body body) {
        // The identity transform yields the box in the body's own frame, independent of its
        // position and angle.
        Transform transform = new Transform();
        Fixture fixture = body.getFixtureList();
        AABB aabb = null;

        while (fixture != null) {
            Shape shape = fixture.getShape();
            // A chain shape has one child per edge, so every child's box is merged into the
            // result.
            for (int i = 0; i < shape.getChildCount(); i++) {
                AABB newAABB = new AABB();
                shape.computeAABB(newAABB, transform, i);
                if (aabb == null) {
                    aabb = newAABB;
                } else {
                    aabb.combine(newAABB);
                }
            }
            fixture = fixture.getNext();
        }

        return aabb;
    }

    private float metersToPixels(float meters) {
        return meters * pixelsPerMeter;
    }

    private float pixelsToMeters(float pixels) {
        return pixels / pixelsPerMeter;
    }

    private float radiansToDegrees(float radians) {
        // This uses 3.14 for pi, so 1 radian gives about 57.32 degrees.
        return radians / 3.14f * 180f;
    }

    private static class ViewInfo {
        Body body;
        float width;
    }
}
