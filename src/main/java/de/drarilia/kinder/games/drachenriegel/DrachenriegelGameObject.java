/*
 * Defines the four fruit types, each pairing a drawable with a world width and one or more
 * collision shapes built from fixed drawable coordinates. createFruits scales every width by the
 * screen's height-to-width ratio against 16:9. The fragment then picks these at random and gives
 * each fruit body one fixture per shape.
 */
package de.drarilia.kinder.games.drachenriegel;

import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import de.drarilia.kinder.R;
import de.drarilia.kinder.box2d.Box2DShapeUtils;

import org.jbox2d.collision.shapes.Shape;

public class DrachenriegelGameObject
{
    public final int drawableId;
    public final float width;
    /**
     * Fruits 01 and 02 have two shapes each, and 03 and 04 have one each.
     */
    public final Shape[] collisionShapes;

    private DrachenriegelGameObject(int drawableId, float width, Shape[] collisionShapes) {
        this.drawableId = drawableId;
        this.width = width;
        this.collisionShapes = collisionShapes;
    }

    public static DrachenriegelGameObject[] createFruits(Resources resources) {
        return new DrachenriegelGameObject[] {
                create(resources,R.drawable.drachenriegel_game_fruit_01,0.6f),
                create(resources,R.drawable.drachenriegel_game_fruit_02,0.4f),
                create(resources,R.drawable.drachenriegel_game_fruit_03,0.6f),
                create(resources,R.drawable.drachenriegel_game_fruit_04,0.45f)};
    }

    private static DrachenriegelGameObject create(Resources resources, int drawableId, float width)
    {
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        float screenHeightWidthRatio = (float) displayMetrics.heightPixels / displayMetrics.widthPixels;
        // On a 16:9 portrait screen (1920/1080 ≈ 1.78) the width stays the same; on a 4:3 portrait
        // screen the factor is 1.33/1.78 = 0.75, so 0.6 becomes 0.45.
        float scaledWidth = width * screenHeightWidthRatio / 1.7777778f;
        Shape[] colliders = createShapes(resources,drawableId,scaledWidth);
        return new DrachenriegelGameObject(drawableId,scaledWidth,colliders);
    }

    private static Shape[] createShapes(Resources resources, int drawableId, float width) {
        Drawable drawable = resources.getDrawable(drawableId);

        // Ids not handled here fall through and return null.
        switch (drawableId) {
            case R.drawable.drachenriegel_game_fruit_01:
                Point fp1 = p(220, 0);
                Point fp2 = p(239, 40);
                Point fp3 = p(230, 87);
                Point fp4 = p(184, 132);
                Point fp5 = p(125, 146);
                Point fp6 = p(201, 4);
                // This tip polygon shares the point (125,146) with the main polygon, so two convex
                // pieces together cover an outline one Box2D polygon could not, since Box2D
                // polygons must be convex.
                Point tfp1 = p(125, 146);
                Point tfp2 = p(59, 127);
                Point tfp3 = p(5, 74);
                Point tfp4 = p(151, 97);
                Shape shape1 = Box2DShapeUtils.createConvexPolygonShapeFrom(width, drawable, new Point[] { fp1, fp2, fp3, fp4, fp5, fp6 });
                Shape shapeTip1 = Box2DShapeUtils.createConvexPolygonShapeFrom(width, drawable, new Point[] { tfp1, tfp2, tfp3, tfp4 });
                return new Shape[] { shape1, shapeTip1 };
            case R.drawable.drachenriegel_game_fruit_02:
            // Two equal circles at mirrored offsets around the drawable's center give an elongated
            // fruit outline.
            Shape shape2_1 = Box2DShapeUtils.createCircleShapeFrom(width, drawable, 76 / 2f, new PointF(-46 / 2f, 30 / 2f));
                Shape shape2_2 = Box2DShapeUtils.createCircleShapeFrom(width, drawable, 76 / 2f, new PointF(46 / 2f, -30 / 2f));
                return new Shape[] { shape2_1, shape2_2 };
            case R.drawable.drachenriegel_game_fruit_03:
                Shape shape3_1 = Box2DShapeUtils.createCircleShapeFrom(width, drawable, 156 / 2f, new PointF(-3 / 2f, -2 / 2f));
                return new Shape[] { shape3_1 };
            case R.drawable.drachenriegel_game_fruit_04:
                Shape shape4_1 = Box2DShapeUtils.createCircleShapeFrom(width, drawable, 144 / 2f, new PointF(0 / 2f, -18 / 2f));
                return new Shape[] { shape4_1 };
        }
        return null;
    }

    private static Point p(int x, int y)
    {
        return new Point(x, y);
    }

}
