/*
 * On a player error, shows the play-error string as a toast and runs stopVideo() in the web view,
 * so playback stops on the page side as well.
 */
package app.vod.ui;

import media.PlayErrorListener;

import com.torrozo.BonatvLiveActivity;
import com.torrozo.R;

public class LivePlayErrorListener implements PlayErrorListener {
    public final BonatvLiveActivity activity;

    public LivePlayErrorListener(BonatvLiveActivity activity) { this.activity = activity; }


    @Override
    public void onPlayError(Exception ex, String msg) {
        activity.app.showToastResource(R.string.play_error_msg, true);
        activity.webView.execWebScript("stopVideo()");
    }
}
