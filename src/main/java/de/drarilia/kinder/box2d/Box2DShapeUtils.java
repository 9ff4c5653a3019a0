/*
 * Builds JBox2D shapes sized to an image drawn at a given width in metres. The scale factor is
 * that width divided by the image's intrinsic pixel width. Pixel outline points are mapped to
 * body-local coordinates centred on the image, with y pointing up. The box, convex polygon, closed
 * chain, open chain and circle builders all use this scale.
 */
package de.drarilia.kinder.box2d;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;

import org.jbox2d.collision.shapes.ChainShape;
import org.jbox2d.collision.shapes.CircleShape;
import org.jbox2d.collision.shapes.PolygonShape;
import org.jbox2d.common.Vec2;

public class Box2DShapeUtils {

    public static PolygonShape createBoxShapeFrom(float width, Drawable image) {
        PolygonShape shape = new PolygonShape();
        // The half extents are half the width and half the height derived from the aspect ratio;
        // for example, width 2 and a 100x50 image give a 1 by 0.5 half box.
        shape.setAsBox(
                width / 2,
                width / ((float) image.getIntrinsicWidth() / (float) image.getIntrinsicHeight()) / 2);
        return shape;
    }

    public static PolygonShape createConvexPolygonShapeFrom(float width, Drawable image, Point[] vertices) {
        // More than 8 points are rejected before any conversion or shape creation.
        if (vertices.length > 8) {
            throw new IllegalArgumentException("Max 8 vertices.");
        }

        Vec2[] myVertices = createVerticesFrom(width, image, vertices);

        PolygonShape shape = new PolygonShape();
        shape.set(myVertices, myVertices.length);
        return shape;
    }

    public static ChainShape createChainShapeLoopFrom(float width, Drawable image, Point[] vertices) {
        Vec2[] myVertices = createVerticesFrom(width, image, vertices);

        ChainShape shape = new ChainShape();
        shape.createLoop(myVertices, myVertices.length);
        return shape;
    }

    public static ChainShape createChainShapeFrom(float width, Drawable image, Point[] vertices) {
        Vec2[] myVertices = createVerticesFrom(width, image, vertices);

        ChainShape shape = new ChainShape();
        shape.createChain(myVertices, myVertices.length);

        return shape;
    }

    private static Vec2[] createVerticesFrom(float width, Drawable image, Point[] vertices) {
        final int imageWidth = image.getIntrinsicWidth();
        final int imageHeight = image.getIntrinsicHeight();
        // With width 2 and a 100x50 image, the factor is 0.02, so pixel (100, 0) becomes
        // ((100-50)*0.02, (0+25)*0.02) = (1, 0.5); the halves use integer division.
        final float scaleFactor = width / imageWidth;

        Vec2[] myVertices = new Vec2[vertices.length];
        for (int i = 0; i < vertices.length; i++) {
            myVertices[i] = new Vec2(
                    (vertices[i].x - imageWidth/2) * scaleFactor,
                    (-vertices[i].y + imageHeight/2) * scaleFactor);
        }
        return myVertices;
    }

    public static CircleShape createCircleShapeFrom(float width, Drawable image, float radius) {
        // The centre defaults to (0, 0), the body origin.
        return createCircleShapeFrom(width, image, radius, new PointF());
    }

    public static CircleShape createCircleShapeFrom(float width, Drawable image, float radius, PointF center) {
        float scaleFactor = width / (float) image.getIntrinsicWidth();

        CircleShape circleShape = new CircleShape();
        // radius is scaled by the same metres-per-pixel factor as the vertices.
        circleShape.setRadius(radius * scaleFactor);
        // getVertex(0) returns the circle's centre vector, which is set in place. Unlike outline
        // points, the centre is not shifted by half the image, so it is read relative to the image
        // middle, with y flipped.
        Vec2 myCenter = circleShape.getVertex(0);
        myCenter.set(center.x * scaleFactor, -center.y * scaleFactor);

        return circleShape;
    }
}
