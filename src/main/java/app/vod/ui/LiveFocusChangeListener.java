package app.vod.ui;

import android.view.View;

import com.torrozo.BonatvLiveActivity;

public class LiveFocusChangeListener implements View.OnFocusChangeListener {
    public final BonatvLiveActivity activity;

    public LiveFocusChangeListener(BonatvLiveActivity activity) { this.activity = activity; }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // The controller may show only when the channel list is hidden, isFullScreen is set and
        // isFullPlayback is off. Any other case disables it.
        if (activity.channelList.getTargetView().getVisibility() == View.INVISIBLE
                && activity.isFullScreen) {
            activity.controller.setAllowShowController(!activity.isFullPlayback);
        } else {
            activity.controller.setAllowShowController(false);
        }
    }
}
