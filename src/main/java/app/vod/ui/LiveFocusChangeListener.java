package app.vod.ui;

import android.view.View;

import com.torrozo.BonatvLiveActivity;

public class LiveFocusChangeListener implements View.OnFocusChangeListener {
    public final BonatvLiveActivity activity;

    public LiveFocusChangeListener(BonatvLiveActivity activity) { this.activity = activity; }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // The controller may show only when the channel list is hidden, fullScreen is set and
        // inFullPlayback is off. Any other case disables it.
        if (activity.channelList.getTargetView().getVisibility() == View.INVISIBLE
                && activity.fullScreen) {
            activity.controller.setAllowShowController(!activity.inFullPlayback);
        } else {
            activity.controller.setAllowShowController(false);
        }
    }
}
