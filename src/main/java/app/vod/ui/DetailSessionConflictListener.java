/*
 * Reacts to license ownership callbacks by halting playback on the detail activity and showing the
 * one-play-session message. It acts only when the callback reports true. In that case it stops the
 * player and the session's checks where they exist, sets firstLoad back to true, and shows the
 * message through the activity.
 */
package app.vod.ui;

import app.license.LicenseManager;

import com.torrozo.BonatvVODDetailActivity;
import com.torrozo.R;

/**
 * Ownership change listener: stops playback when another session takes over.
 */
public class DetailSessionConflictListener implements LicenseManager.OwnershipListener {

    public final BonatvVODDetailActivity activity;

    public DetailSessionConflictListener(BonatvVODDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onOwnershipChanged(boolean owned) {
        if (!owned) {
            return;
        }
        if (activity.player != null) {
            activity.player.stop();
        }
        if (activity.vodSession != null) {
            activity.vodSession.stopChecks();
        }
        activity.firstLoad = true;
        activity.showLicenseMessage(R.string.msg_one_play_session);
    }
}
