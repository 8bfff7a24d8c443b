package app.vod.ui;

import app.media.PlayEndCallback;

import com.torrozo.BonatvLiveActivity;

public class LivePlayEndListener implements PlayEndCallback {
    public final BonatvLiveActivity activity;

    public LivePlayEndListener(BonatvLiveActivity activity) { this.activity = activity; }

    @Override
    public void onVideoPlayEnd() {
        // Passes the end of native playback to the page script.
        activity.webView.execWebScript("videoPlayEnd()");
    }
}
