/*
 * Gesture callbacks that reduce flings and scrolls to left and right events for a SwipeListener.
 * The constructor loads thresholds from dimension resources into static fields, so all instances
 * share the values loaded last. onFling reports a left or right swipe with its distance when the
 * motion is long, fast and flat enough; onScroll reports direction 1 or 2 for each mostly
 * horizontal scroll step.
 */
package app.vod.ui;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.torrozo.R;

public class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
    public SwipeListener listener;
    public Context context;

    /**
     * Receives the gestures once read; onScrollDirection gets 1 when the finger has moved left
     * since touch-down and 2 when it has moved right.
     */
    public interface SwipeListener {
        void onSwipeLeft(float distance);
        void onSwipeRight(float distance);
        void onScrollDirection(int direction);
    }

    public SwipeGestureListener(Context ctx, SwipeListener swipeListener) {
        context = ctx;
        listener = swipeListener;
        // These overwrite the static defaults, and the int casts truncate the pixel dimensions.
        swipeMinDistance = (int) ctx.getResources().getDimension(R.dimen.swipe_min_distance);
        swipeMaxOffPath = (int) ctx.getResources().getDimension(R.dimen.swipe_max_off_path);
        swipeThresholdVelocity = (int) ctx.getResources().getDimension(R.dimen.swipe_threshold_velocity);
        swipeMinDirectionDistance = (int) ctx.getResources().getDimension(R.dimen.swipe_min_direction_distance);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        try {
            // Vertical drift beyond swipeMaxOffPath rejects the fling; with the default 250, a
            // drift of 300 returns false.
            if (Math.abs(e1.getY() - e2.getY()) > swipeMaxOffPath) {
                return false;
            }
            float distanceLeft = e1.getX() - e2.getX();
            float distanceRight = e2.getX() - e1.getX();
            Math.abs(velocityX);
            // With the defaults, a leftward move of 100 at velocity -400 gives distanceLeft 100 >
            // 80 and speed 400 > 150, so onSwipeLeft(100) runs.
            if (distanceLeft > swipeMinDistance && Math.abs(velocityX) > swipeThresholdVelocity) {
                if (listener != null) listener.onSwipeLeft(distanceLeft);
            } else if (distanceRight > swipeMinDistance && Math.abs(velocityX) > swipeThresholdVelocity) {
                if (listener != null) listener.onSwipeRight(distanceRight);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Every fling that gets past the off-path check is reported as handled, whether or not a
        // swipe was recognized.
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (listener == null) return false;

        if (e1 == null || e2 == null) {
            return super.onScroll(e1, e2, distanceX, distanceY);
        }
        // Mostly horizontal scroll: 1 = towards the left, 2 = towards the right
        if (Math.abs(distanceY) < swipeMinDirectionDistance && Math.abs(distanceX) > swipeMinDirectionDistance) {
            try {
                // This compares start and current x, so it reflects total travel since touch-down,
                // while the threshold test above uses only this step's distances.
                if (e1.getX() > e2.getX()) {
                    listener.onScrollDirection(1);
                } else {
                    listener.onScrollDirection(2);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // SimpleOnGestureListener.onScroll returns false, so scrolls are not reported as consumed.
        return super.onScroll(e1, e2, distanceX, distanceY);
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return super.onSingleTapUp(e);
    }

    /**
     * Defaults, used only until a constructor replaces them with the resource values.
     */
    public static int swipeMinDistance = 80;
    public static int swipeMaxOffPath = 250;
    public static int swipeThresholdVelocity = 150;
    public static int swipeMinDirectionDistance = 20;
}
