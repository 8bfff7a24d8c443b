/*
 * Turns touches on the player into seeks. Down records the x position and returns false so the
 * view's own handling, including clicks, still runs. Move seeks with false, and up seeks with true
 * only while seeking. Cancel drops pending message 1 and clears the seek state.
 */
package app.vod.ui;

import android.view.MotionEvent;
import android.view.View;

import com.torrozo.Controller;

public class PlayerTouchListener implements View.OnTouchListener {

	public final Controller controller;

	public PlayerTouchListener(Controller controller) {
		this.controller = controller;
	}

	@Override
	public boolean onTouch(final View view, final MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			controller.touchDownX = (int) event.getX();
			return false;
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			Controller.seekToProgress(controller, (int) event.getX(), false);
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			if (!controller.seeking)
				return false;

			Controller.seekToProgress(controller, (int) event.getX(), true);
		} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
			controller.handler.removeMessages(1);
			controller.seeking = false;
			controller.seekSpeedLevel = 0;
		}
		return true;
	}

}
