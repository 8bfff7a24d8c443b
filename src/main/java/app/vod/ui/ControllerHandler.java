/*
 * Runs the player controller's delayed messages on this handler's thread. Message 1 ends a seek
 * and moves the player to the progress bar's position. Message 2 refreshes the clock text and then
 * schedules itself again.
 */
package app.vod.ui;

import android.os.Handler;
import android.os.Message;

import com.torrozo.Controller;

import java.util.Calendar;
import java.util.Date;

public class ControllerHandler extends Handler {
	
	public final Controller controller;
	
	public ControllerHandler(Controller controller) {
		this.controller = controller;
	}
	
	@Override
	public void handleMessage(final Message msg) {
		if (msg.what == 1) {
			// The seek state is cleared before player.seek receives the bar's current progress
			// value.
			controller.seeking = false;
			controller.seekSpeedLevel = 0;
			controller.firstUpdate = true;
			controller.player.seek(controller.progressBar.getProgress());
		}
		if (msg.what == 2) {
			if (controller.timeText != null) {
				final Date date = new Date();
				final Calendar calendar = Calendar.getInstance();
				final int hour = calendar.get(Calendar.HOUR_OF_DAY);
				final int min = calendar.get(Calendar.MINUTE);

				// HOUR_OF_DAY gives the 24-hour value, so 9:05 in the evening yields hour 21 and
				// minute 5, and each part passes through twoDigits.
				controller.timeText.setText(controller.twoDigits(hour) + ":" + controller.twoDigits(min));
			}
			// update every 60s
			controller.handler.sendEmptyMessageDelayed(2, 60 * 1000);
		}
	}
}
