/*
 * Builds the fixed sets of falling fruits and icicles for the icicle game, each pairing a drawable
 * resource with a width in meters and a Box2D collision shape. createFruits and createIcicles list
 * the drawables and widths, and create wraps each one into an immutable object. createShape picks
 * a hand-tuned outline for that drawable and passes it, with the width and the loaded drawable, to
 * Box2DShapeUtils. Shapes are built on every factory call, so each call returns new Shape
 * instances.
 */
package de.drarilia.kinder.games.eiszapfen;

import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;

import de.drarilia.kinder.R;
import de.drarilia.kinder.box2d.Box2DShapeUtils;

import org.jbox2d.collision.shapes.Shape;

public class EiszapfenGameObject {
    /**
     * Resource id of the image, which is also the key that createShape switches on.
     */
    public final int drawableId;
    /**
     * Width in meters; the collision shape was built with this same value.
     */
    public final float width;
    public final Shape collisionShape;

    private EiszapfenGameObject(final int drawableId, final float width, final Shape collisionShape) {
        this.drawableId = drawableId;
        this.width = width;
        this.collisionShape = collisionShape;
    }

    /**
     * Four fruits; the fourth is wider and gets a polygon instead of a circle.
     */
    public static EiszapfenGameObject[] createFruits(final Resources resources) {
        return new EiszapfenGameObject[] {
                EiszapfenGameObject.create(resources, R.drawable.eiszapfen_game_fruit_01, 0.3f),
                EiszapfenGameObject.create(resources, R.drawable.eiszapfen_game_fruit_02, 0.3f),
                EiszapfenGameObject.create(resources, R.drawable.eiszapfen_game_fruit_03, 0.3f),
                EiszapfenGameObject.create(resources, R.drawable.eiszapfen_game_fruit_04, 0.4f)
        };
    }

    public static EiszapfenGameObject[] createIcicles(final Resources resources) {
        return new EiszapfenGameObject[] {
                create(resources, R.drawable.eiszapfen_game_icicle_bottom_01, 0.45f),
                create(resources, R.drawable.eiszapfen_game_icicle_bottom_02, 0.45f),
                create(resources, R.drawable.eiszapfen_game_icicle_bottom_03, 0.45f)
        };
    }

    /**
     * Builds the shape before construction, so each object gets a shape made for its own drawable
     * and width.
     */
    private static EiszapfenGameObject create(final Resources resources, final int drawableId, final float meterWidth) {
        return new EiszapfenGameObject(drawableId, meterWidth, createShape(resources, drawableId, meterWidth));
    }

    private static Shape createShape(final Resources resources, final int drawableId, final float width) {
        final Drawable drawable = resources.getDrawable(drawableId);
        // Each case is tied to one drawable's artwork: icicles use three-point triangles, fruit 04
        // uses a six-point polygon, and the other fruits use circles with a radius, plus a center
        // offset for 02 and 03.
        switch (drawableId) {
            case R.drawable.eiszapfen_game_icicle_bottom_01:
                return Box2DShapeUtils.createConvexPolygonShapeFrom(width, drawable,
                        new Point[] {p(55, 196), p(87, 392), p(129, 168)});
            case R.drawable.eiszapfen_game_icicle_bottom_02:
                return Box2DShapeUtils.createConvexPolygonShapeFrom(width, drawable,
                        new Point[] {p(60, 207), p(97, 366), p(124, 222)});
            case R.drawable.eiszapfen_game_icicle_bottom_03:
                return Box2DShapeUtils.createConvexPolygonShapeFrom(width, drawable,
                        new Point[] {p(42, 142), p(88, 362), p(137, 184)});
            case R.drawable.eiszapfen_game_fruit_01:
                return Box2DShapeUtils.createCircleShapeFrom(width, drawable, 55);
            case R.drawable.eiszapfen_game_fruit_02:
                return Box2DShapeUtils.createCircleShapeFrom(width, drawable, 50, new PointF(2, 11));
            case R.drawable.eiszapfen_game_fruit_03:
                return Box2DShapeUtils.createCircleShapeFrom(width, drawable, 45, new PointF(0, 3));
            case R.drawable.eiszapfen_game_fruit_04:
                return Box2DShapeUtils.createConvexPolygonShapeFrom(width, drawable,
                        new Point[] {p(17, 147), p(136, 52), p(156, 69),
                        p(143, 132), p(95, 168), p(30, 169)});
        }
        // Reached only for ids not listed above; every id the two factories pass has a case, so
        // their objects never get a null shape.
        return null;
    }

    private static Point p(final int x, final int y) {
        return new Point(x, y);
    }
}
