/*
 * Shows the signed-in account's serial, remaining live and VOD days and the app version, and lets
 * the user log out, open password reset or diagnostics, and flip two persisted player settings.
 * onCreate binds every view, then fills the account text only when the license manager yields
 * account info with a product for the cid. The resulting accountInfo field is the gate both
 * account buttons check before acting. The two toggles share one pattern: invert the boolean
 * field, store it under the same preference key it was read from, and redraw the label through
 * updatePlayerLabel or updateRtmfpLabel.
 */
package com.torrozo.user;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import b00li.widget.CustomTextView;

import app.license.LicenseManager;
import app.license.LicenseManager.AccountInfo;
import app.vod.ui.MarqueeActivity;

import com.torrozo.BonatvApplication;
import com.torrozo.R;

import java.util.Date;

public class UserCenterActivity extends MarqueeActivity {
	public CustomTextView appVerText;
	public CustomTextView snText;
	public CustomTextView liveRemainText;
	public CustomTextView vodRemainText;
	public Button logoutButton;
	public Button resetButton;
	/**
	 * 声明RelativeLayout类的diagnoseLayout的实例
	 */
	public RelativeLayout diagnoseLayout;
	/**
	 * 声明RelativeLayout类的playerModelLayout的实例
	 */
	public RelativeLayout playerModelLayout;
	/**
	 * 播放指示文本的引用
	 */
	public TextView playerLabel;
	/**
	 * 引擎切换layout
	 */
	public RelativeLayout rtmfpSwitchLayout;
	public CustomTextView rtmfpSwitchLabel;
	/**
	 * LicenseManager的对象accountManager
	 */
	public LicenseManager accountManager;
	/**
	 * Assigned only inside the account check in onCreate, so it stays null when no account or no
	 * product was found.
	 */
	public AccountInfo accountInfo;
	/**
	 * 应用程序的基类
	 */
	public BonatvApplication app;
	/**
	 * 内部引擎切换开关
	 */
	public boolean innerModel;
	/**
	 * rtmfp靠关
	 */
	public boolean rtmfpOn;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_center);

		app = (BonatvApplication) getApplication();

		snText = (CustomTextView) findViewById(R.id.tv_user_sn);
		appVerText = (CustomTextView) findViewById(R.id.tv_app_ver);
		liveRemainText = (CustomTextView) findViewById(R.id.tv_live_remain);
		vodRemainText = (CustomTextView) findViewById(R.id.tv_vod_remain);

		logoutButton = (Button) findViewById(R.id.btn_logout);
		resetButton = (Button) findViewById(R.id.btn_reset);
		diagnoseLayout = (RelativeLayout) findViewById(R.id.rl_status_diagnose);
		playerModelLayout = (RelativeLayout) findViewById(R.id.rl_player_model);
		playerLabel = (TextView) findViewById(R.id.tv_player_label);
		rtmfpSwitchLayout = (RelativeLayout) findViewById(R.id.rl_rtmfp_swtich);
		rtmfpSwitchLabel = (CustomTextView) findViewById(R.id.tv_rtmfp_switch_label);

		accountManager = app.authManager;
		// Null when the application holds no license manager; used only for the trial flag below.
		AccountInfo loadedInfo = accountManager != null ? accountManager.loadAccountInfo() : null;

		if (accountManager != null && accountManager.loadAccountInfo() != null
				&& (accountInfo = accountManager.loadAccountInfo()).findProductByCid() != null) {

			snText.setText(accountInfo.findProductByCid().cid);

			// expire is in seconds; multiplying by 1000L keeps the product in long
			// milliseconds. A server clock reading of 0 falls back to the device time.
			Date expireAt = new Date(accountInfo.findProductByCid().expire * 1000L);
			// read current date time from serverClock
			Date currentDateTime = (accountManager.serverClock.getTime2() == 0) ? new Date() : new Date(
					accountManager.serverClock.getTime2());

			// Milliseconds left until expiry, negative once the product has expired.
			long diff = expireAt.getTime() - currentDateTime.getTime();
			// Integer division by 86,400,000 ms truncates toward zero: 1.5 days left is
			// 129,600,000 ms and shows 1, while an expiry half a day past shows 0.
			int days = (int) (diff / (1000 * 60 * 60 * 24));

			liveRemainText.setText(String.valueOf(days));
			// A trial product shows 0 VOD days while the live days still count down; any exception
			// from reading the config leaves the VOD text as laid out.
			try {
				vodRemainText.setText((loadedInfo.productConfig.has("trial") && loadedInfo.productConfig
						.getBoolean("trial")) ? "0" : String.valueOf(days));
			} catch (Exception e) {
				e.toString();
			}
		}

		if (appVerText != null) {
			// The label is "V 1." followed by the version code, so code 23 gives "V 1.23".
			StringBuilder topText = new StringBuilder("V 1.");

			int versionCode = app.versionCode;
			// A zero cached code is read from the package manager and stored back on the
			// application for later screens; if the lookup fails it stays 0 and the label reads "V
			// 1.0".
			if (versionCode == 0) {
				String pkName = app.getApplicationInfo().packageName;
				try {
					PackageInfo pi = app.getPackageManager().getPackageInfo(pkName, PackageManager.GET_SIGNATURES);
					app.versionCode = pi.versionCode;
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				versionCode = app.versionCode;
			}

			topText.append(String.valueOf(versionCode));
			appVerText.setText(topText.toString());
		}

		logoutButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (accountManager == null) {
					return;
				}

				// Logout and reset do nothing unless onCreate found an account with a product.
				if (accountInfo == null || accountInfo.findProductByCid() == null) {
					return;
				}

				// The cid is taken before clearAccount so it can still be handed to the login
				// screen, and finish then closes this screen.
				String code = accountInfo.cid;
				accountManager.clearAccount();

				app.startLoginActivity(code);

				finish();
			}
		});

		resetButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (accountManager == null) {
					return;
				}

				if (accountInfo == null || accountInfo.findProductByCid() == null) {
					return;
				}

				app.startActivityWithExtras(ResetPasswdActivity.class, null);
			}
		});

		if (diagnoseLayout != null) {
			diagnoseLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					app.startActivityWithExtras(DiagnoseActivity.class, null);
				}
			});
		}

		// Missing preferences fall back to the defaults of system player and rtmfp on.
		innerModel = (app.prefs != null ? app.prefs.getBoolean("inner_model", false) : false);
		rtmfpOn = (app.prefs != null ? app.prefs.getBoolean("rtmfp_on", true) : true);

		// Both labels are drawn once from the loaded values, before any click can change them.
		updatePlayerLabel();
		updateRtmfpLabel();

		playerModelLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				innerModel = !innerModel;

				// Stored before the label is redrawn, under the same key onCreate reads, so the
				// choice is picked up the next time this screen opens.
				app.putBooleanPref("inner_model", innerModel);

				updatePlayerLabel();
			}
		});

		rtmfpSwitchLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rtmfpOn = !rtmfpOn;

				app.putBooleanPref("rtmfp_on", rtmfpOn);

				updateRtmfpLabel();
			}
		});
	}

	public final void updatePlayerLabel() {
		String text = (innerModel ? getResources().getString(
				R.string.user_center_player_inner_player_text) : getResources().getString(
				R.string.user_center_player_system_player_text));

		// update label
		if (playerLabel != null) {
			playerLabel.setText(text);
		}
	}

	public final void updateRtmfpLabel() {
		String switchLabelText = (rtmfpOn ? getResources().getString(R.string.user_center_player_rtmfp_on) : getResources()
				.getString(R.string.user_center_player_rtmfp_off));

		if (rtmfpSwitchLabel != null) {
			rtmfpSwitchLabel.setText(switchLabelText);
		}
	}
}
