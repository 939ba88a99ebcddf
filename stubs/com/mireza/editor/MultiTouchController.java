package com.mireza.editor;

import android.view.MotionEvent;

/**
 * Small working replacement for the third-party MultiTouchController, which no registry here
 * serves; written from ImageEditor's calls. One finger drags the object; two fingers scale it by
 * the change of their distance, turn it by the change of the line through them and move it with
 * their midpoint. A change in the number of fingers takes new anchors, so nothing jumps.
 */
public class MultiTouchController<T> {
    private final MultiTouchObjectCanvas<T> canvas;
    private final PointInfo start = new PointInfo();
    private final PointInfo now = new PointInfo();
    private final PositionAndScale startPos = new PositionAndScale();
    private final PositionAndScale newPos = new PositionAndScale();
    private T dragged;

    public MultiTouchController(MultiTouchObjectCanvas<T> canvas) {
        this.canvas = canvas;
    }

    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // A finger going up is left out of the touch from that event on.
        now.set(event, action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                dragged = canvas.getDraggableObjectAtPoint(now);
                if (dragged != null) {
                    canvas.selectObject(dragged, now);
                    anchor();
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                if (dragged != null) anchor();
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragged != null) move();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragged = null;
                break;
        }
        return true;
    }

    private void anchor() {
        start.copy(now);
        canvas.getPositionAndScale(dragged, startPos);
    }

    private void move() {
        float scale = startPos.scale;
        float angle = startPos.angle;
        if (now.count > 1 && start.count > 1) {
            if (startPos.updateScale && start.distance > 0) scale *= now.distance / start.distance;
            if (startPos.updateAngle) angle += now.angle - start.angle;
        }
        newPos.set(startPos.xOff + now.x - start.x, startPos.yOff + now.y - start.y,
                startPos.updateScale, scale, false, scale, scale, startPos.updateAngle, angle);
        canvas.setPositionAndScale(dragged, newPos, now);
    }

    /** The touch: the midpoint of its first two fingers, their distance and the angle between them. */
    public static class PointInfo {
        private float x, y, distance, angle;
        private int count;

        private void set(MotionEvent event, int skip) {
            int first = -1, second = -1;
            for (int i = 0; i < event.getPointerCount() && second < 0; i++) {
                if (i == skip) continue;
                if (first < 0) first = i;
                else second = i;
            }
            count = second < 0 ? 1 : 2;
            x = event.getX(first);
            y = event.getY(first);
            distance = 0;
            angle = 0;
            if (second >= 0) {
                float dx = event.getX(second) - x;
                float dy = event.getY(second) - y;
                distance = (float) Math.hypot(dx, dy);
                angle = (float) Math.atan2(dy, dx);
                x += dx / 2;
                y += dy / 2;
            }
        }

        private void copy(PointInfo other) {
            x = other.x;
            y = other.y;
            distance = other.distance;
            angle = other.angle;
            count = other.count;
        }
    }

    /** Position, uniform scale and angle (radians) of an object; separate x and y scales are not used. */
    public static class PositionAndScale {
        private float xOff, yOff, scale = 1, angle;
        private boolean updateScale, updateAngle;

        public void set(float xOff, float yOff, boolean updateScale, float scale, boolean updateScaleXY,
                        float scaleX, float scaleY, boolean updateAngle, float angle) {
            this.xOff = xOff;
            this.yOff = yOff;
            this.updateScale = updateScale;
            this.scale = scale;
            this.updateAngle = updateAngle;
            this.angle = angle;
        }

        public float getXOff() {
            return xOff;
        }

        public float getYOff() {
            return yOff;
        }

        public float getScale() {
            return scale;
        }

        public float getAngle() {
            return angle;
        }
    }

    public interface MultiTouchObjectCanvas<T> {
        T getDraggableObjectAtPoint(PointInfo touchPoint);

        void getPositionAndScale(T obj, PositionAndScale objPosAndScaleOut);

        boolean setPositionAndScale(T obj, PositionAndScale newObjPosAndScale, PointInfo touchPoint);

        void selectObject(T obj, PointInfo touchPoint);
    }
}
