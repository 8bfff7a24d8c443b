/*
 * Shows the signed-in user's play history as a paged grid read from a local database. onCreate
 * first checks the sign-in state and hands off to the login screen if it is not normal. Otherwise
 * it takes the history store from the application and loads the first page. loadHistory reads one
 * page of rows from the "history" table into VodInfo objects. It either installs a new grid
 * adapter and listeners or appends the rows to historyVods, and then updates the total and page
 * labels from the store's counters.
 */
package com.torrozo;

import android.database.Cursor;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import app.dialog.CustomListAdapter;

import b00li.vms.listVideo.VodInfo;
import b00li.widget.CustomGridView;
import b00li.widget.CustomListView;
import b00li.widget.MarqueenMessge;

import app.activity.ActivityTracker;

import app.history.db.HistoryDatabase;

import app.vod.ui.HistoryGridAdapter;
import app.vod.ui.HistoryItemClickListener;
import app.vod.ui.HistoryListAdapter;
import app.vod.ui.HistoryLoadMoreListener;
import app.vod.ui.HistorySelectListener;
import app.vod.ui.MarqueeActivity;

import java.util.ArrayList;
import java.util.List;

public class BonatvVODHistoryActivity extends MarqueeActivity {
	public TextView pageText;
	public TextView totalText;
	public CustomListView listView;
	public CustomGridView gridView;
	public ImageButton backButton;
	public List<VodInfo> historyVods;
	public HistoryDatabase historyStore;
	public BonatvApplication app;
	public String titles[];
	public int pageNo = 1;
	public int categoryIndex = 0;
	public String playlistRecordText = "";
	public String videoRecordText = "";

	/**
	 * Converts milliseconds to whole minutes, with seconds dropped. For example, 125000 gives 2,
	 * and zero or negative input gives 0.
	 */
	public static int getMinutes(BonatvVODHistoryActivity activity, long timestamp) {
		return (timestamp <= 0) ? 0 : (int) ((timestamp / 1000 / 60));
	}

	/**
	 * Returns the seconds part of a millisecond time, so 125000 gives 5. Zero or negative input
	 * gives 0.
	 */
	public static int getSeconds(BonatvVODHistoryActivity activity, long timestamp) {
		return (timestamp <= 0) ? 0 : (int) ((timestamp / 1000) % 60);
	}

	/**
	 * pageNo is 1-based and capped at store.pageCount before the query. For example, pageNo 3 with
	 * pageSize 12 gives offset 24 and the limit " 24,12". The result always comes back false.
	 */
	public final boolean loadHistory(final boolean reset) {
		HistoryDatabase store = historyStore;
		int pageIndex = pageNo;
		if (pageIndex > store.pageCount) {
			pageIndex = store.pageCount;
		}
		List<VodInfo> history = new ArrayList<VodInfo>();
		// read one page of history records
		pageIndex--;
		int offset = pageIndex * store.pageSize;
		String limit = " " + String.valueOf(offset) + "," + String.valueOf(store.pageSize);
		// Reads every history column in store.orderBy order, one page at a time through the LIMIT
		// argument.
		Cursor cursor = store.database.query("history", store.historyColumns, null, null, null, null,
				store.orderBy, limit);
		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				VodInfo info = new VodInfo();
				// If a row lacks a named column, getColumnIndexOrThrow throws
				// IllegalArgumentException. That row is skipped and the others are still read.
				try {
					info.setId(cursor.getString(cursor.getColumnIndexOrThrow("id")));
					info.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
					info.setPlaypath(cursor.getString(cursor.getColumnIndexOrThrow("playpath")));
					info.setVodType(cursor.getString(cursor.getColumnIndexOrThrow("vodtype")));
					info.setThumbnail(cursor.getString(cursor.getColumnIndexOrThrow("thumbnail")));
					info.setAssets1(cursor.getString(cursor.getColumnIndexOrThrow("asserts1")));
					info.setLastAccessTime(cursor.getLong(cursor.getColumnIndexOrThrow("last_access")));
					info.setLastEpisode(cursor.getInt(cursor.getColumnIndexOrThrow("last_episode")));
					info.setCurrentEpisode(cursor.getInt(cursor.getColumnIndexOrThrow("current_episode")));
					info.setPosition(cursor.getLong(cursor.getColumnIndexOrThrow("current_position")));
					history.add(info);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
				cursor.moveToNext();
			}
		}
		// The cursor is closed after the loop whether or not any rows were read.
		cursor.close();

		// A reset replaces historyVods and wires the grid to the history adapter and listeners. If
		// gridView is null, the rows are not kept.
		if (reset) {
			if (gridView != null) {
				historyVods = history;
				
				gridView.setClipToPadding(false);
				gridView.setSelected(true);
				gridView.setSelector(new StateListDrawable());
				gridView.setMySelector(R.drawable.topic_focus);
				gridView.setMyScaleValues(1.1f, 1.06f);
				// data loaded; now update areas' info and set corresponding
				// listeners
				gridView.setDataAndViewPage(new HistoryGridAdapter(
						BonatvVODHistoryActivity.this),
						new HistoryLoadMoreListener(
								BonatvVODHistoryActivity.this),
						R.layout.vod_history_gridview_item_layout, true);
				gridView.setOnItemClickListener(new HistoryItemClickListener(
						BonatvVODHistoryActivity.this));
				
			}
		} else {
			historyVods.size();
			// An append adds the new page to the list already shown and tells the grid to redraw.
			if (historyVods != null) {
				historyVods.addAll(history);
			}
			historyVods.size();
			gridView.notifyDataChanged();
		}
		// When the store's total is 0, the labels keep whatever they showed before. The page label
		// uses the uncapped pageNo over the store's pageCount.
		if (historyStore != null && historyStore.total != 0) {
			if (historyStore.total != 0) {
				totalText.setText(String.valueOf(historyStore.total));
			}
			if (pageText != null) {
				pageText.setText(pageNo + "/" + historyStore.pageCount);
			}
		}
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityTracker.add(this);
		setContentView(R.layout.activity_bonatv_vodhistory);
		gridView = (CustomGridView) findViewById(R.id.gv_his_list);
		TextView historyTitle = (TextView) findViewById(R.id.tv_his_category_title);
		TextView tv_page_txt = (TextView) findViewById(R.id.tv_his_page_unit);
		TextView tv_unit_txt = (TextView) findViewById(R.id.tv_his_unit);
		totalText = (TextView) findViewById(R.id.tv_his_total);
		pageText = (TextView) findViewById(R.id.tv_his_page);
		playlistRecordText = getResources().getString(
				R.string.vod_playlist_play_record);
		videoRecordText = getResources().getString(R.string.vod_video_play_record);
		historyTitle.setText(R.string.history_title_text);
		app = (BonatvApplication) getApplication();
		// redirect to login page if not logged
		if (app.getAuthState() != BonatvApplication.AuthState.NORMAL) {
			// finish and return stop onCreate before historyStore is set, so no history is loaded
			// for a signed-out user.
			app.startLoginActivity(app.authManager.getCid());
			finish();
			return;
		}
		this.historyStore = app.playHistory;
		historyTitle.setTypeface(app.getTypeface(false));
		pageText.setTypeface(app.getTypeface(false));
		totalText.setTypeface(app.getTypeface(false));
		tv_page_txt.setTypeface(app.getTypeface(false));
		tv_unit_txt.setTypeface(app.getTypeface(false));
		// The side list has one entry, served through HistoryListAdapter.
		titles = new String[]{
				getResources().getString(R.string.history_nav_item_first_text),
		};
		backButton = (ImageButton) findViewById(R.id.ib_his_back);
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View eventSource) {
				BonatvVODHistoryActivity.this.finish();
			}
		});
		listView = (CustomListView) findViewById(R.id.lv_category);
		listView.setDivider(null);
		listView.setLoop(true);
		listView.focusOnTouch = true;
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setFocusableInTouchMode(true);
		listView.dataSource = new HistoryListAdapter(this);
		listView.pendingSelection = R.layout.category_item_layout;
		listView.setAdapter(new CustomListAdapter(listView));
		listView.setItemChecked(0, true);
		listView.setOnItemClickListener(new HistorySelectListener(this)
				);
		listView.requestFocus();
		// Runs after historyStore and the views are set, since loadHistory reads them.
		loadHistory(true);
		marqueeView = (MarqueenMessge) findViewById(R.id.mm_history_message);
	}

	@Override
	public void onPause() {

		super.onPause();
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

}
