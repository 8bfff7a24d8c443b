/*
 * Routes touches on the detail screen's player. Touches below floatPanelHeight are consumed, and
 * when type is 2 they also show the floating episodes panel. Other touches go to the gesture
 * detector when player.showController() returns true, and otherwise show the controller and are
 * consumed. Nothing is consumed when there is no gesture detector.
 */
package app.vod.ui;

import android.view.MotionEvent;
import android.view.View;

import com.torrozo.BonatvVODDetailActivity;

public class VodDetailTouchListener implements View.OnTouchListener {
    public final BonatvVODDetailActivity activity;

    public VodDetailTouchListener(BonatvVODDetailActivity activity) { this.activity = activity; }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (activity.gestureDetector != null) {
            // Touches below the bottom area show the episode panel and re-arm its auto-hide
            if (event.getY() > activity.floatPanelHeight) {
                if (activity.type == 2) {
                    activity.floatEpisodesPanel.setVisibility(View.VISIBLE);
                    activity.detailHandler.removeMessages(BonatvVODDetailActivity.CLOSE_FLOAT_LIST);
                    // Removing the pending message first means each touch restarts the 5000 delay
                    // instead of queueing another CLOSE_FLOAT_LIST.
                    activity.detailHandler.sendEmptyMessageDelayed(BonatvVODDetailActivity.CLOSE_FLOAT_LIST, 5000);
                }
                return true;
            }
            if (activity.player.showController()) {
                return activity.gestureDetector.onTouchEvent(event);
            }
            activity.controller.showController();
            return true;
        }
        return false;
    }
}
