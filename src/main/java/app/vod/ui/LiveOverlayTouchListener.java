/*
 * Sorts fullscreen touches on the live overlay by position: a touch in a left strip above the
 * bottom band opens the channel list, and a touch in the bottom band shows the playback
 * controller. Other touches, and all touches outside fullscreen, are not consumed.
 */
package app.vod.ui;

import android.view.MotionEvent;
import android.view.View;

import com.torrozo.BonatvLiveActivity;

public class LiveOverlayTouchListener implements View.OnTouchListener {
    public final BonatvLiveActivity activity;

    public LiveOverlayTouchListener(BonatvLiveActivity activity) { this.activity = activity; }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (activity.isFullScreen) {
            // Touch near the left edge opens the channel list; touch near the bottom shows the controller
            if (event.getAxisValue(0) < 300.0f && event.getAxisValue(1) < activity.p2pPlayer.getHeight() - 200) {
                activity.channelList.getTargetView().setVisibility(View.VISIBLE);
                View currentSelection = activity.channelList.getSelectedView();
                activity.channelList.requestFocus();
                activity.channelList.setAutoHide(5000);
                if (currentSelection != null) {
                    currentSelection.requestFocus();
                }
                activity.controller.setAllowShowController(false);
                return true;
            }
            if (event.getAxisValue(1) > activity.p2pPlayer.getHeight() - 200) {
                // With isFullPlayback set, a bottom touch is still consumed but shows nothing.
                if (!activity.isFullPlayback) {
                    activity.channelList.getTargetView().setVisibility(View.INVISIBLE);
                    activity.controller.setAllowShowController(true);
                    activity.p2pPlayer.showController(true);
                }
                return true;
            }
        }
        return false;
    }
}
