/*
 * Turns drags on the front slingshot view into a stretch vector, shows the strip end on both the
 * back and front views, and reports to a SlingshotListener: onStretch on each accepted move and
 * onShoot on release. A drag must start within MAX_TOUCH_DISTANCE of the slingshot centre, and
 * moves whose angle lies outside MIN_ANGLE to MAX_ANGLE are ignored. While disabled, touches are
 * refused.
 */
package de.drarilia.kinder.games.apfelschnitz;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

public class Slingshot {
    /**
     * In view-relative units, compared with the hypot of a relative x and y offset from the
     * centre.
     */
    private static final double MAX_TOUCH_DISTANCE = 0.3f;
    private static final double MAX_ANGLE = 6.220353454107791;
    private static final double MIN_ANGLE = 3.455751918948773;
    /**
     * The drawn strip reaches 65% of the finger's distance from the centre.
     */
    private static final double TOUCH_STRETCH_DISTANCE_FACTOR = 0.65f;

    private final SlingshotView back;
    private final SlingshotView front;
    private final SlingshotListener listener;
    private boolean enabled = true;

    private float vectorX;
    private float vectorY;

    public interface SlingshotListener {
        void onShoot(double dirX, double dirY);
        void onStretch(double dirX, double dirY);
    }

    public Slingshot(Context context, SlingshotListener listener) {
        back = new SlingshotView(context);
        back.setFront(false);
        front = new SlingshotView(context);
        front.setFront(true);
        front.setOnTouchListener((view, event) -> onTouch(view, event));
        this.listener = listener;
    }

    private boolean onTouch(View view, MotionEvent event) {
        if (!enabled) {
            return false;
        }
        float relX = event.getX() / view.getWidth();
        float relY = event.getY() / view.getHeight();
        switch(event.getAction()) {
            // A down near the centre has no break and falls through into ACTION_MOVE, so its point
            // is applied like a move. A down farther away returns false, so the gesture is not
            // taken.
            case MotionEvent.ACTION_DOWN: {
                double distance = Math.hypot(relX - front.getRelativeSlingshotCenterX(), relY - front.getRelativeSlingshotCenterY());
                if (distance > MAX_TOUCH_DISTANCE) {
                    return false;
                }
            }
            case MotionEvent.ACTION_MOVE: {
                updateVector(relX, relY);
                return true;
            }
            case MotionEvent.ACTION_UP: {
                updateVector(relX, relY);
                shoot();
                return true;
            }
            case MotionEvent.ACTION_CANCEL: {
                reset();
                return true;
            }
        }
        return false;
    }

    public SlingshotView getBack() {
        return back;
    }

    public SlingshotView getFront() {
        return front;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    private void shoot() {
        double dim = Math.max(front.getWidth(), front.getHeight());
        // x is negated and y kept, so the apple flies opposite the horizontal pull and upward for
        // a downward pull, because screen y grows down. A 500×300 view with vector (-100, 60)
        // gives dim 500 and onShoot(0.2, 0.12).
        listener.onShoot(-vectorX / dim, vectorY / dim);
        reset();
    }

    private void reset() {
        vectorX = 0;
        vectorY = 0;
        back.resetStripEnd();
        front.resetStripEnd();
    }

    private void updateVector(float relX, float relY) {
        // Clamping pins a finger outside the view to its edge.
        relX = Math.max(0, Math.min(relX, 1));
        relY = Math.max(0, Math.min(relY, 1));

        float vx = getVectorX(relX);
        float vy = getVectorY(relY);

        double angle = normalizeAngle(Math.atan2(vx, vy));

        // Out of range, the previous vector and strip are kept unchanged.
        if (angle > MAX_ANGLE || angle < MIN_ANGLE) {
            return;
        }
        vectorX = vx;
        vectorY = vy;
        updateStrip();
    }

    private float getVectorX(float relX) {
        return (relX - front.getRelativeSlingshotCenterX()) * front.getWidth();
    }

    private float getVectorY(float relY) {
        return (relY - front.getRelativeSlingshotCenterY()) * front.getHeight();
    }

    private float getRelativePositionX(float vectorX) {
        return (vectorX) / front.getWidth() + front.getRelativeSlingshotCenterX();
    }

    private float getRelativePositionY(float vectorY) {
        return (vectorY) / front.getHeight() + front.getRelativeSlingshotCenterY();
    }

    private void updateStrip() {
        double angle = normalizeAngle(Math.atan2(vectorX, vectorY));
        // atan2 takes x first, so sin and cos rebuild the vector's direction, and the strip end is
        // the vector times 0.65. (-100, 60) becomes (-65, 39), relative (0.77, 0.23) in a 500×300
        // view, and onStretch(-0.13, -0.13).
        double length = Math.hypot(vectorX, vectorY) * TOUCH_STRETCH_DISTANCE_FACTOR;

        float stripEndX = (float)(Math.sin(angle) * length);
        float stripEndY = (float)(Math.cos(angle) * length);

        float relX = getRelativePositionX(stripEndX);
        float relY = getRelativePositionY(stripEndY);
        back.setStripEnd(relX, relY);
        front.setStripEnd(relX, relY);

        listener.onStretch(stripEndX / front.getWidth(), -stripEndY / front.getHeight());
    }

    /**
     * Brings the angle into [0, 2π) so the range test in updateVector works.
     */
    private static double normalizeAngle(double angle) {
        while (angle < 0) {
            angle += 2 * Math.PI;
        }
        while (angle >= 2 * Math.PI) {
            angle -= 2 * Math.PI;
        }
        return angle;
    }
}
