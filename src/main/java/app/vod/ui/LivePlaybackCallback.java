/*
 * Reacts to license account changes on the live screen by reloading the account info and syncing
 * the user. When no account is found, it stops the web player, shows a message and opens login.
 * Expiry time changes are ignored.
 */
package app.vod.ui;

import app.license.LicenseManager;

import com.torrozo.BonatvLiveActivity;
import com.torrozo.R;

public class LivePlaybackCallback implements LicenseManager.LicenseChangeListener {

	public final BonatvLiveActivity activity;

	public LivePlaybackCallback(BonatvLiveActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onTimeChanged(final long expiredTime) {
	}

	@Override
	public void onAccountChanged() {
		// Account info is read before syncUserInfo runs, so the null check reflects the state at
		// that moment.
		final LicenseManager.AccountInfo info = activity.authManager.loadAccountInfo();
		activity.syncUserInfo();
		if (info == null) {
			activity.webView.execWebScript("stopVideo();");
			activity.app.showToastResource(R.string.user_mod_status_check_notfoud_msg, true);
			activity.app.startLoginActivity(activity.authManager.getCid());
		}
	}
}
