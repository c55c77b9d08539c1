package ly.img.android.sdk.utils;

import android.graphics.Matrix;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.Size;
import android.view.MotionEvent;

/*
 * Stand-in for the photo-editor SDK's TransformedMotionEvent (the SDK core is not served).
 * A touch event seen in a layer's coordinates (the screen event mapped by a matrix), with the
 * change of the gesture since its last checkpoint (finger down, second finger down or up):
 * translation of the fingers' center, rotation and scale of the two-finger line.
 */
public class TransformedMotionEvent {

    /** The change since the checkpoint, in the event's coordinates. */
    public static class TransformDiff {
        public float xDiff;
        public float yDiff;
        public float angleDiff;
        public float scale = 1f;
        public float scaleDiff = 1f;

        public void recycle() {
        }
    }

    /** The fingers at the checkpoint, in screen coordinates; shared by the events of one view. */
    public static class Checkpoint {
        private final float[] points = new float[4];
        private int count = 0;

        void set(MotionEvent event) {
            count = Math.min(event.getPointerCount(), 2);
            int skip = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
            int written = 0;
            for (int i = 0; i < event.getPointerCount() && written < 2; i++) {
                if (i == skip) {
                    continue;
                }
                points[written * 2] = event.getX(i);
                points[written * 2 + 1] = event.getY(i);
                written++;
            }
            count = written;
        }
    }

    private final MotionEvent event;
    private final Matrix toTarget;
    private final Checkpoint checkpoint;
    @Nullable
    private float[] fixedCenter;

    /** The event mapped by toTarget (screen to layer coordinates); the checkpoint is updated by it. */
    public TransformedMotionEvent(@NonNull MotionEvent event, @Nullable Matrix toTarget, @NonNull Checkpoint checkpoint) {
        this.event = event;
        this.toTarget = toTarget != null ? new Matrix(toTarget) : new Matrix();
        this.checkpoint = checkpoint;
        if (isCheckpoint()) {
            checkpoint.set(event);
        }
    }

    private TransformedMotionEvent(MotionEvent event, Checkpoint checkpoint, boolean screen) {
        this.event = event;
        this.toTarget = new Matrix();
        this.checkpoint = checkpoint;
    }

    /** The same event in screen coordinates. */
    public TransformedMotionEvent getScreenEvent() {
        return new TransformedMotionEvent(event, checkpoint, true);
    }

    public MotionEvent getMotionEvent() {
        return event;
    }

    public int getActionMasked() {
        return event.getActionMasked();
    }

    public int getPointerCount() {
        return event.getPointerCount();
    }

    /** A finger went down or up: the gesture starts over from here. */
    public boolean isCheckpoint() {
        int action = event.getActionMasked();
        return action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN
                || action == MotionEvent.ACTION_POINTER_UP;
    }

    public boolean isGestureStart() {
        return isCheckpoint();
    }

    /** The last finger went up (or the gesture was cancelled). */
    public boolean isRelease() {
        int action = event.getActionMasked();
        return action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
    }

    /** The position of a finger in this event's coordinates. */
    public float[] getPosition(int index) {
        return getPosition(index, new float[2]);
    }

    public float[] getPosition(int index, @Size(2) float[] out) {
        out[0] = event.getX(index);
        out[1] = event.getY(index);
        toTarget.mapPoints(out);
        return out;
    }

    /** Scale and rotation are measured about this point (in this event's coordinates). */
    public void setFixedCenterPoint(float x, float y) {
        fixedCenter = new float[]{x, y};
    }

    public TransformDiff obtainTransformDifference() {
        return getTransformDiff();
    }

    public TransformDiff getTransformDiff() {
        TransformDiff diff = new TransformDiff();
        int count = Math.min(Math.min(event.getPointerCount(), 2), checkpoint.count);
        if (count == 0) {
            return diff;
        }
        float[] start = new float[count * 2];
        float[] now = new float[count * 2];
        System.arraycopy(checkpoint.points, 0, start, 0, count * 2);
        for (int i = 0; i < count; i++) {
            now[i * 2] = event.getX(i);
            now[i * 2 + 1] = event.getY(i);
        }
        toTarget.mapPoints(start);
        toTarget.mapPoints(now);
        float startX = count == 2 ? (start[0] + start[2]) / 2 : start[0];
        float startY = count == 2 ? (start[1] + start[3]) / 2 : start[1];
        float nowX = count == 2 ? (now[0] + now[2]) / 2 : now[0];
        float nowY = count == 2 ? (now[1] + now[3]) / 2 : now[1];
        diff.xDiff = nowX - startX;
        diff.yDiff = nowY - startY;
        float[] startVector = null;
        float[] nowVector = null;
        if (fixedCenter != null) {
            startVector = new float[]{start[0] - fixedCenter[0], start[1] - fixedCenter[1]};
            nowVector = new float[]{now[0] - fixedCenter[0], now[1] - fixedCenter[1]};
        } else if (count == 2) {
            startVector = new float[]{start[2] - start[0], start[3] - start[1]};
            nowVector = new float[]{now[2] - now[0], now[3] - now[1]};
        }
        if (startVector != null) {
            double startLength = Math.hypot(startVector[0], startVector[1]);
            double nowLength = Math.hypot(nowVector[0], nowVector[1]);
            if (startLength > 0 && nowLength > 0) {
                diff.scale = (float) (nowLength / startLength);
                diff.scaleDiff = diff.scale;
                double angle = Math.toDegrees(Math.atan2(nowVector[1], nowVector[0]) - Math.atan2(startVector[1], startVector[0]));
                diff.angleDiff = (float) angle;
            }
        }
        return diff;
    }
}
