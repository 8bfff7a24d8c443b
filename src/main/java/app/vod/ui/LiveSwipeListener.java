/*
 * Turns horizontal scrolls from SwipeGestureListener into seek steps on the live activity's
 * controller and then shows the controller; left and right flings do nothing.
 */
package app.vod.ui;

import com.torrozo.BonatvLiveActivity;

public class LiveSwipeListener implements SwipeGestureListener.SwipeListener {
    public final BonatvLiveActivity activity;

    public LiveSwipeListener(BonatvLiveActivity activity) { this.activity = activity; }

    @Override
    public void onSwipeLeft(float distance) {}

    @Override
    public void onSwipeRight(float distance) {}

    @Override
    public void onScrollDirection(int direction) {
        if (activity.controller != null) {
            // Direction 2, a scroll towards the right, passes true; direction 1 passes false.
            activity.controller.seekStep(direction == 2);
            activity.controller.showController();
        }
    }
}
