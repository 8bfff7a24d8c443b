/*
 * Provides the playback overlay for a P2PSPlayer: a title, the elapsed and total time labels and a
 * progress bar whose values are milliseconds. attachPlayer must run before the other methods,
 * since it looks up the views and creates the handler. The player reports position through
 * updatePosition. D-pad keys, seekStep and seekToProgress move the bar locally and set seeking,
 * which makes updatePosition ignore the player until the seek is sent with player.seek. While
 * seeking, each step clears handler message 1 and schedules it again one second later.
 * updatePosition hides the shown overlay once five seconds have passed.
 */
package com.torrozo;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import b00li.widget.MarqueenTextView;

import app.vod.ui.ControllerHandler;
import app.vod.ui.PlayButtonClickListener;
import app.vod.ui.PlayerTouchListener;

import welbetor.P2PSPlayer;

public class Controller extends RelativeLayout implements P2PSPlayer.IController {
	public P2PSPlayer player;
	public TextView currentTimeText, endTimeText, titleText, timeText;
	public ProgressBar progressBar;
	public boolean seeking = false;
	public Handler handler;

	public int timeLabelOffset;

	public boolean firstUpdate = true;

	public int seekSpeedLevel = 0; 

	public boolean controllerAllowed = true;
	public boolean controllerShown = false;
	public long shownAt = 0;

	public int touchDownX = 0; 

	public BonatvApplication app;

	public Controller(final Context context, AttributeSet attr) {
		super(context, attr);
		// If the application is not a BonatvApplication, app stays null and attachPlayer skips
		// setting typefaces.
		try {
			this.app = (BonatvApplication) context.getApplicationContext();
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void attachPlayer(P2PSPlayer player) {
		this.player = player;
		titleText = (TextView) findViewById(R.id.channelTitle);
		((MarqueenTextView) titleText).setFocusToScroll(false);
		currentTimeText = (TextView) findViewById(R.id.currentTime);
		endTimeText = (TextView) findViewById(R.id.endTime);
		timeText = (TextView) findViewById(R.id.tv_time);
		if (app != null) {
			titleText.setTypeface(app.getTypeface(true));
			currentTimeText.setTypeface(app.getTypeface(false));
			endTimeText.setTypeface(app.getTypeface(false));
			timeText.setTypeface(app.getTypeface(false));
		}
		LayoutParams layoutParams = (LayoutParams) currentTimeText
				.getLayoutParams();
		// Label x is timeLabelOffset plus the played share of the bar width. getWidth() is 0
		// before layout. It is taken at the first attach only, before the label has moved.
		if (progressBar == null)
			timeLabelOffset = layoutParams.leftMargin
					- currentTimeText.getWidth();
		currentTimeText.getWidth();

		// The progress bar, its listeners and the handler are created on the first attach only.
		// Later attaches reuse them.
		if (progressBar == null) {
			progressBar = (ProgressBar) findViewById(R.id.progress);
			progressBar.setOnTouchListener(new PlayerTouchListener(this));
			progressBar.setOnClickListener(new PlayButtonClickListener(this));
			handler = new ControllerHandler(this);
		}
		// Message 2 is sent to the handler on every attach.
		handler.sendEmptyMessage(2);
	}

	@Override
	public void detachPlayer() {
		// Clears any scheduled message 1 and drops the player. The views and the bar's values stay
		// as they were.
		handler.removeMessages(1);
		player = null;
	}

	/**
	 * Simulate Seek Forward/Backward on non-touch devices
	 * @param forward - true for seek forward; false for seek back
	 */
	public void seekStep(boolean forward) {
		// Step size is (5 + seekSpeedLevel) / 5 * 15000 ms with integer division. Levels 0 to 4
		// step 15 s, 5 to 9 step 30 s, 10 to 14 step 45 s and 15 steps 60 s. Only the lower bound
		// 0 is clamped here, and this method does not raise the level.
		final int progress = progressBar.getProgress();
		if (seekSpeedLevel > 15)
			seekSpeedLevel = 15;
		int nextProgress = -1;
		if (forward)
			nextProgress = progress + (5 + seekSpeedLevel) / 5 * 15000;
		else
			nextProgress = progress - (5 + seekSpeedLevel) / 5 * 15000;
		if (nextProgress < 0)
			nextProgress = 0;

		progressBar.setProgress(nextProgress);
		updateTimeLabels();
		handler.removeMessages(1);
		handler.sendEmptyMessageDelayed(1, 1000);
		seeking = true;
	}

	/**
	 * Here progress is an x offset in pixels along the bar, mapped to time = duration * x / width.
	 * For example, duration 600000, width 1200 and x 300 give 150000 ms. The bar must be laid out,
	 * because width 0 makes the long division throw ArithmeticException.
	 */
	public static void seekToProgress(Controller c, int progress, boolean doSeek) {
		final int width = c.progressBar.getWidth();

		// IF PROGRESS IS OUT OF BOUNDS: CROP IT TO THE RIGHT RANGE
		if (progress < 0)
			progress = 0;
		if (progress > width) {
			progress = width;
		}
		long time = c.player.duration(); 
		time *= progress;
		time /= width;
		// Keeping time below duration holds it within the bar's max of duration - 1. When duration
		// is 0, time becomes -1 and the bar is left unchanged.
		if (time >= c.player.duration())
			time = c.player.duration() - 1; 
		if (time >= 0)
			c.progressBar.setProgress((int) time); 
		c.handler.removeMessages(1);
		c.showController();
		c.updateTimeLabels();
		// doSeek commits the position to the player and resets the seek state. Otherwise the bar
		// is only a preview, and message 1 is scheduled a second later.
		if (doSeek) {
			c.seeking = false;
			c.seekSpeedLevel = 0;
			c.firstUpdate = true;
			c.player.seek(c.progressBar.getProgress());
		} else {
			c.seeking = true;
			c.handler
					.sendEmptyMessageDelayed(1, 1000); 
		}
	}

	/**
	 * Formats milliseconds as minutes:seconds without wrapping into hours. For example, 125000
	 * gives "02:05" and 3725000 gives "62:05".
	 */
	public static String formatTime(int mseconds) {
		int totalSeconds = mseconds / 1000;
		int minutes = totalSeconds / 60;
		int seconds = totalSeconds % 60;
		return String.format("%s:%s", padNumber(minutes, 2),
				padNumber(seconds, 2));
	}

	/**
	 * Adds leading zeros until the text reaches digits characters. Longer values are returned
	 * unchanged, and a negative such as -5 already has two characters, so it becomes "-5".
	 */
	public static String padNumber(int num, int digits) {
		String s = Integer.toString(num);
		while (s.length() < digits) {
			s = "0" + s;
		}
		return s;
	}

	public final String twoDigits(int value) {
		if (value < 10) {
			return "0" + value;
		}
		return String.valueOf(value);
	}

	/**
	 * Moves the elapsed label by the played fraction of the bar. For example, width 1000 and
	 * progress at a quarter of max give leftMargin = timeLabelOffset + 250.
	 */
	public final void updateTimeLabels() {
		currentTimeText.setText(formatTime(progressBar.getProgress()));
		float current = progressBar.getProgress();
		float max = progressBar.getMax();
		current = current / max * 100;
		endTimeText.setText(formatTime(progressBar.getMax()));
		LayoutParams layoutParams = (LayoutParams) currentTimeText
				.getLayoutParams();
		int width = progressBar.getWidth();
		width = (int) (width * current / 100.0f);// 当前播放的长度
		layoutParams.leftMargin = timeLabelOffset + width;
		currentTimeText.setLayoutParams(layoutParams);
	}

	@Override
	public void updatePosition(int position, int duration) {
		if (seeking) {
			return;
		}
		if (duration <= 0)
			duration = 1;
		progressBar.setMax(duration - 1);// 总时间长度()
		// After the first update the bar only moves forward, and a smaller position is ignored.
		// That is why committing a seek and changing source set firstUpdate again.
		if (firstUpdate) {
			firstUpdate = false;
			progressBar.setProgress(position);
		} else {
			if (progressBar.getProgress() < position) {
				progressBar.setProgress(position);// 滚动条
			}
		}
		updateTimeLabels();
		// shownAt holds the time the controller was shown. It is hidden 5 s later, but only
		// checked when a position update arrives.
		if (shownAt != 0 && controllerShown) {
			long time = System.nanoTime() - shownAt;
			if (time > 5000000000L)// 秒（5000000000）
				hideController();
		}
	}

	@Override
	public void showController() {
		controllerShown = true;
		shownAt = 0;
		if (controllerAllowed) {
			setVisibility(View.VISIBLE);
			shownAt = System.nanoTime();
		}
	}

	@Override
	public void hideController() {
		controllerShown = false;
		shownAt = 0;
		setVisibility(View.INVISIBLE);
	}

	/**
	 * Allowing restarts the five-second hide timer if the overlay was meant to be shown.
	 * Disallowing hides it and stops the timer.
	 */
	public void setAllowShowController(boolean allow) {
		controllerAllowed = allow;
		if (allow && controllerShown) {
			shownAt = System.nanoTime();
			setVisibility(View.VISIBLE);
		} else {
			setVisibility(View.INVISIBLE);
			shownAt = 0;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (!controllerAllowed)
			return super.onKeyDown(keyCode, event);
		handleSeekKey(keyCode, event);
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (!controllerAllowed)
			return super.onKeyUp(keyCode, event);
		handleSeekKey(keyCode, event);
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Each left or right press or repeat raises seekSpeedLevel up to 15, so holding a key grows
	 * the step from 15 s to 60 s. Left clamps at 0 and right clamps at the player's duration.
	 * Releasing either key sends the bar's position to the player and resets the level.
	 */
	public final void handleSeekKey(int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN
				|| event.getAction() == KeyEvent.ACTION_MULTIPLE) {
			if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
				showController();
				seekSpeedLevel++;
				if (seekSpeedLevel > 15)
					seekSpeedLevel = 15;
				int progress = progressBar.getProgress();
				progress -= (5 + seekSpeedLevel) / 5 * 15000;
				if (progress < 0)
					progress = 0;

				progressBar.setProgress(progress);
				updateTimeLabels();
				handler.removeMessages(1);
				handler.sendEmptyMessageDelayed(1, 1000);
				seeking = true;
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
				seekSpeedLevel++;
				if (seekSpeedLevel > 15)
					seekSpeedLevel = 15;
				showController();
				int progress = progressBar.getProgress();
				progress += (5 + seekSpeedLevel) / 5 * 15000;
				if (progress > player.duration())
					progress = player.duration();
				progressBar.setProgress(progress);
				updateTimeLabels();
				handler.removeMessages(1);
				handler.sendEmptyMessageDelayed(1, 1000);
				seeking = true;
			}
		} else if (event.getAction() == KeyEvent.ACTION_UP) {
			if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || 
				keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
				showController();
				handler.removeMessages(1);
				seeking = false;
				seekSpeedLevel = 0;
				firstUpdate = true;
				player.seek(progressBar.getProgress());
			}
		}
	}

	@Override
	public void statusChanged() {
	}

	@Override
	public void playSourceChanged() {
		// Resets the bar so the next updatePosition takes the new source's position without the
		// forward-only check.
		firstUpdate = true;
		progressBar.setProgress(0);
		progressBar.setMax(1);
	}

	public void setTitle(String title) {
		titleText.setText(title);
	}
}
