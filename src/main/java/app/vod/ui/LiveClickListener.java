/*
 * Handles a click on the live screen's player area, and does nothing unless the player view is
 * visible. Out of fullscreen the click only switches to fullscreen. In fullscreen it either
 * toggles the channel list overlay, when isFullPlayback is set, or drives the on-screen
 * controller, pausing or resuming when the controller is already shown and showing it otherwise.
 */
package app.vod.ui;

import android.view.View;

import com.torrozo.BonatvLiveActivity;
import com.torrozo.Controller;

public class LiveClickListener implements View.OnClickListener {
    public final BonatvLiveActivity activity;

    public LiveClickListener(BonatvLiveActivity activity) { this.activity = activity; }

    @Override
    public void onClick(View view) {
        if (activity.p2pPlayer.getVisibility() == View.VISIBLE) {
            if (!activity.isFullScreen) {
                activity.switchFull(true);
                return;
            }
            if (activity.isFullPlayback) {
                // Toggle the channel list overlay
                if (activity.channelList.getTargetView().getVisibility() == View.VISIBLE) {
                    activity.channelList.getTargetView().setVisibility(View.INVISIBLE);
                    activity.channelList.setAutoHide(0);
                    activity.p2pPlayer.requestFocus();
                    Controller ctrl = activity.controller;
                    // Always false here, because this branch runs only while isFullPlayback is
                    // set.
                    boolean enableCtrl = !activity.isFullPlayback;
                    ctrl.setAllowShowController(enableCtrl);
                } else {
                    activity.channelList.getTargetView().setVisibility(View.VISIBLE);
                    View currentSelection = activity.channelList.getSelectedView();
                    activity.channelList.requestFocus();
                    // Auto-hide 5000 arms the list to hide itself again; the hide branch above
                    // passes 0 instead.
                    activity.channelList.setAutoHide(5000);
                    // Focus goes first to the list and then to its selected row, if there is one,
                    // so the current channel keeps focus.
                    if (currentSelection != null) {
                        currentSelection.requestFocus();
                    }
                    // The controller is kept from appearing while the list is showing.
                    activity.controller.setAllowShowController(false);
                }
            } else {
                // With the controller already showing, a click toggles pause and resume; otherwise
                // the click only brings the controller up.
                if (activity.p2pPlayer.controllerShow()) {
                    if (activity.p2pPlayer.playing()) {
                        activity.p2pPlayer.pause();
                    } else {
                        activity.p2pPlayer.resume();
                    }
                } else {
                    activity.p2pPlayer.showController(true);
                }
            }
        }
    }
}
