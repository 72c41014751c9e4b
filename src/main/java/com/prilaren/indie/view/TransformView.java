/*
 * Turns raw touch events into incremental pan, pinch-scale and rotation callbacks plus double-tap
 * detection, delivered to an optional ChangeListener. onTouchEvent dispatches by masked action to
 * single- or two-finger handlers, which share lastX and lastY as the reference for translation
 * deltas. Each two-finger move also replaces startDistance and startAngle, so scale and rotation
 * are reported as changes since the previous move, not since the gesture began. After a second
 * finger lifts, idle is set and moves are ignored until the next first-finger down.
 */
package com.prilaren.indie.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class TransformView extends View {

    protected float startDistance;
    protected float startAngle;
    protected float lastX;
    protected float lastY;
    protected float midX;
    protected float midY;

    private boolean multiTouch = false; //是不是多点触控
    private boolean idle = true; //开始,结束时的状态位

    class TouchPoint {
        public float x;
        public float y;

        public TouchPoint(float x, float y) {
            this.x = x;
            this.y = y;
        }

        /**
         * Squared distance without the square root; the scale ratio in onMultiTouchMove is
         * therefore computed on squared lengths.
         */
        public float distanceSquaredTo(float tx, float ty) {
            return (x - tx)*(x - tx) + (y - ty)*(y - ty);
        }

        /**
         * Angle in degrees, from −180 to 180, of the vector from (tx, ty) to this point, measured
         * by atan2 from the positive x axis.
         */
        public float angleTo(float tx, float ty) {
            double d = Math.atan2(this.y - ty, this.x - tx);
            float a = (float) Math.toDegrees(d);
            return a;
        }
    };
    private ChangeListener changeListener;
    private int tapCount = 0;
    private long lastTapTime = 0;
    public TransformView(Context context) {
        super(context);
    }

    public TransformView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TransformView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * A second tap within 500 ms of the first fires onDoubleTap, resets the counter and returns
     * false. As the ACTION_DOWN result, false tells Android not to deliver the rest of that
     * gesture. A slower second tap becomes the new first tap.
     */
    protected boolean onSingleTouchDown(float x, float y) {
        if (!multiTouch) {
            tapCount ++;
            if (1 == tapCount) {
                lastTapTime = System.currentTimeMillis();
            } else if (2 == tapCount) {
                long now = System.currentTimeMillis();
                long duration = now - lastTapTime;
                if (duration < 500) {
                    if (changeListener != null) {
                        changeListener.onDoubleTap();
                    }
                    tapCount = 0;
                    lastTapTime = 0;
                    return false;
                } else {
                    lastTapTime = now;
                    tapCount = 1;
                }
            }
        }
        lastX = x; lastY = y;
        return true;
    }

    protected void onSingleTouchMove(float x, float y) {
        if (changeListener != null) {
            if (x != lastX || y != lastY) {
                // Pure pan: scale and rotation are passed as 0.
                changeListener.onTransform(x - lastX, y - lastY, 0, 0);
            }
        }
        lastX = x; lastY = y;
    }

    protected void onSingleTouchUp(float x, float y) {
        lastX = x; lastY = y;
    }

    public void onMultiTouchDown(float x1, float y1, float x2, float y2) {
        midX = (x1 + x2) / 2f;
        midY = (y1 + y2) / 2f;
        // Squared distance and angle between the two pointers form the baseline for the first
        // move.
        startDistance = new TouchPoint(x1, y1).distanceSquaredTo(x2, y2);
        startAngle = new TouchPoint(x1, y1).angleTo(x2, y2);

        // Translation during two-finger gestures follows only the first pointer.
        lastX = x1; lastY = y1;
    }

    public void onMultiTouchMove(float x1, float y1, float x2, float y2) {
        float distance = new TouchPoint(x1, y1).distanceSquaredTo(x2, y2);
        float angle = new TouchPoint(x1, y1).angleTo(x2, y2);

        if (changeListener != null) {
            // Wraps the angle change into −180..180 so crossing the atan2 seam is not reported as
            // a near-full turn; e.g. 170° to −170° gives −340 + 360 = 20.
            float rotate = angle - startAngle;
            if (rotate > 180f) {
                rotate -= 360f;
            } else if (rotate < -180f) {
                rotate += 360f;
            }
            // Scale is the relative change of squared distance; e.g. 100 to 121 reports 0.21 for a
            // 10% longer span.
            changeListener.onTransform(x1 - lastX, y1 - lastY, (distance-startDistance) / startDistance, rotate);
        }

        startDistance = distance;
        startAngle = angle;
        lastX = x1; lastY = y1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // super handles click and long-press detection; its result is ignored.
        super.onTouchEvent(event);

        // Get the action that was done on this touch event
        switch (event.getAction() & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN: {
                idle = false;
                multiTouch = false;
                return onSingleTouchDown(event.getX(), event.getY());
            }
            case MotionEvent.ACTION_UP: {
                if (!idle) {
                    onSingleTouchUp(event.getX(), event.getY());
                }
                return true;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                multiTouch = true;
                // Reads pointer indices 0 and 1, so only the first two fingers count.
                onMultiTouchDown(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                return true;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                multiTouch = false;
                idle = true;
                // Both calls set lastX and lastY to pointer index 0; with idle now true, later
                // moves are dropped.
                resetLastTouch(event.getX(), event.getY());
                onSingleTouchUp(event.getX(), event.getY());
                return false;
            }
            case MotionEvent.ACTION_MOVE: {
                if (!idle) {
                    if (!multiTouch) {
                        onSingleTouchMove(event.getX(), event.getY());
                    } else {
                        onMultiTouchMove(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                    }
                }
                return true;
            }

            default: return true;

        }
    }

    public void resetLastTouch(float x, float y) {
        lastX = x; lastY = y;
    }

    public void setChangeListener(ChangeListener listener) {
        this.changeListener = listener;
    }

    /**
     * Subclasses must implement onTransform; onDoubleTap is optional and does nothing by default.
     */
    public abstract static class ChangeListener {
        public abstract void onTransform(float tranX, float tranY, float scale, float rotate);

        public void onDoubleTap() {

        }
    }
}
