/*
 * Base activity that reads the inner-mode flag from preferences. While started, it refreshes the
 * marquee view with the service's message every 15 seconds. The handler is created in onStart and
 * its pending message is removed in onStop, so refreshes pause while the activity is stopped.
 * marqueeView is only read here, and the update is skipped while it is null.
 */
package app.vod.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import b00li.widget.MarqueenMessge;

import com.torrozo.BonatvApplication;

public class MarqueeActivity extends Activity {

	public boolean outerMode;
	public BonatvApplication app;
	public MarqueenMessge marqueeView;
	public Handler handler;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.app = (BonatvApplication) getApplication();
		boolean isInnerModel = false;
		SharedPreferences pref = this.app.prefs;
		if (pref != null)
			isInnerModel = pref.getBoolean("inner_model", false);

		// outerMode is true when the key is missing or prefs is null, because the default read is
		// false.
		this.outerMode = !isInnerModel;
	}

	@Override
	public void onStart() {
		super.onStart();

		handler = new Handler() {
			@Override
			public void handleMessage(final Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 1003: {
					if (app == null)
						return;
					// A missing service sets a null message on the view.
					String marqueeText = app.vmsService != null ? app.vmsService.getMarqueeMsg() : null;
					if (marqueeView != null) {
						marqueeView.setMessage(marqueeText);
					}
					// update text every 15s
					handler.sendEmptyMessageDelayed(
							1003, 15 * 1000);
					break;
				}
				}
			}
		};

		// The first update arrives 15 seconds after start rather than at once.
		handler.sendEmptyMessageDelayed(1003,
				15 * 1000);
	}

	@Override
	public void onStop() {
		if (handler != null)
			handler.removeMessages(1003);
		super.onStop();
	}
}
