/*
 * Passes the player's completion event to the web view by running the videoPlayEnd() script;
 * nothing else is done natively.
 */
package app.vod.ui;

import media.CompletionListener;

import com.torrozo.BonatvLiveActivity;

public class LivePlayEndListener implements CompletionListener {
    public final BonatvLiveActivity activity;

    public LivePlayEndListener(BonatvLiveActivity activity) { this.activity = activity; }

    @Override
    public void onCompletion() {
        activity.webView.execWebScript("videoPlayEnd()");
    }
}
