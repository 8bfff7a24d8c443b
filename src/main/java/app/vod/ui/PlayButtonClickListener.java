/*
 * On click, seeks to the x position recorded at touch down and passes true, as a touch release
 * does.
 */
package app.vod.ui;

import android.view.View;

import com.torrozo.Controller;

public class PlayButtonClickListener implements View.OnClickListener {
	
	public final Controller controller;
	
	public PlayButtonClickListener(Controller controller) {
		this.controller = controller;
	}

	@Override
	public void onClick(final View view) {
		Controller.seekToProgress(controller, controller.touchDownX, true);
	}
}
