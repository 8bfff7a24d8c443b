/*
 * Maps horizontal scroll directions from SwipeGestureListener to seek steps on the detail
 * activity's controller, with direction 2 passing true and direction 1 false. Flings are ignored,
 * and unlike on the live screen the controller is not shown afterwards.
 */
package app.vod.ui;

import com.torrozo.BonatvVODDetailActivity;

public class VodDetailSwipeListener implements SwipeGestureListener.SwipeListener {
    public final BonatvVODDetailActivity activity;

    public VodDetailSwipeListener(BonatvVODDetailActivity activity) { this.activity = activity; }

    @Override
    public void onSwipeLeft(float distance) {}

    @Override
    public void onSwipeRight(float distance) {}

    @Override
    public void onScrollDirection(int direction) {
        if (activity.controller != null) {
            activity.controller.seekStep(direction == 2);
        }
    }
}
