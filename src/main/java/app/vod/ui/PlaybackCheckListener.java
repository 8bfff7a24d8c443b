/*
 * Responds to license account changes on the detail activity. When reloading the account info
 * gives null, it stops playback and the session's checks. It then shows a not-found toast and
 * opens the login activity with the session's cid. Updates about the time left are ignored.
 */
package app.vod.ui;

import app.license.LicenseManager;

import com.torrozo.BonatvVODDetailActivity;
import com.torrozo.R;

/**
 * Playback check listener for VOD detail activity.
 */
public class PlaybackCheckListener implements LicenseManager.LicenseChangeListener {

    public final BonatvVODDetailActivity activity;

    public PlaybackCheckListener(BonatvVODDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAccountChanged() {
        if (activity.vodSession.loadAccountInfo() == null) {
            if (activity.player != null) {
                activity.player.stop();
            }
            if (activity.vodSession != null) {
                activity.vodSession.stopChecks();
            }
            activity.application.showToastResource(R.string.user_mod_status_check_notfoud_msg, true);
            activity.application.startLoginActivity(activity.vodSession.getCid());
        }
    }

    @Override
    public void onTimeChanged(long millisLeft) {
    }
}
