/*
 * Holds the state shared by the promotion dialogs: context, application, license manager, both
 * dialogs, a dismissed flag and the stored display history. The constructor loads the 7-day show
 * time and the 30-day flag from the application's preferences when those keys exist. Otherwise
 * they stay at 0 and false.
 */
package app.vod.ui;

import android.content.Context;
import android.content.SharedPreferences;

import app.dialog.ContentDialog;
import app.license.LicenseManager;

import com.torrozo.BonatvApplication;

public class PromoState {

	public Context context;
	public BonatvApplication app;
	public LicenseManager callback;
	public ContentDialog primaryDialog;
	public ContentDialog secondaryDialog;
	public boolean dismissed;

	/**
	 * Indicates whether the 30-day message has been shown.
	 */
	public boolean thirtyDayShown;

	/**
	 * Indicates the last time the 7-day message was shown.
	 */
	public long sevenDayLastShowTime;

	/**
	 * app must be non-null because its prefs are read at once; a null prefs object leaves the
	 * default values.
	 */
	public PromoState(Context context, LicenseManager callback, BonatvApplication app) {

		this.thirtyDayShown = false;
		this.sevenDayLastShowTime = 0;
		this.dismissed = false;

		this.context = context;
		this.callback = callback;
		this.app = app;

		// get the info from shared preferences if present
		SharedPreferences prefs = this.app.prefs;
		final boolean prefsHas7Day = prefs != null ? prefs
				.contains("share_preference_7_day_last_show_time") : false;
		if (prefsHas7Day) {
			this.sevenDayLastShowTime = this.app
					.getLongPref("share_preference_7_day_last_show_time");
		}

		prefs = this.app.prefs;
		final boolean prefsHas30Day = prefs != null ? prefs
				.contains("share_preference_30_day_showed") : false;
		if (prefsHas30Day) {
			prefs = this.app.prefs;
			this.thirtyDayShown = prefs != null ? prefs
					.getBoolean("share_preference_30_day_showed", false) : false;
		}
	}
}
