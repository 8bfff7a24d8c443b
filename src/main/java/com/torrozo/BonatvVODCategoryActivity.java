/*
 * Shows one category of the video-on-demand catalogue as a paged grid. onCreate reads a keyword
 * and category id from the intent extras and chooses video search for category 1 and playlist
 * search for the others. It then builds the shared Page and makes the first request with
 * loadData(null, true). Each search callback either installs a new grid adapter (reset) or appends
 * to the list already shown, and then passes the returned Page to updatePageInfo. That Page
 * becomes the activity's page, so the next append counts on from the server's page number. A
 * failed request is sent again through reloadData with the same arguments.
 */
package com.torrozo;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import app.dialog.CustomListAdapter;

import b00li.vms.VMSCoreService;
import b00li.vms.VMSCoreService.IOnListPlaylistCallBack;
import b00li.vms.VMSCoreService.IOnListVideosCallBack;
import b00li.vms.VMSCoreService.Page;
import b00li.vms.listPlaylist.PlaylistInfo;
import b00li.vms.listVideo.VodInfo;
import b00li.widget.CustomGridView;
import b00li.widget.CustomListView;
import b00li.widget.MarqueenMessge;

import app.activity.ActivityTracker;

import app.vod.ui.CategoryItemClickListener;
import app.vod.ui.CategoryListAdapter;
import app.vod.ui.CategorySelectListener;
import app.vod.ui.MarqueeActivity;
import app.vod.ui.PagingListener;
import app.vod.ui.VodCategoryAdapter;
import app.vod.ui.VodCategoryPagingListener;
import app.vod.ui.VodGridAdapter;
import app.vod.ui.VodItemClickListener;

import java.util.List;

public class BonatvVODCategoryActivity extends MarqueeActivity {
	public String[] secondTitles;
	public TextView pageText;
	public TextView totalText;
	public CustomListView listView;
	public CustomGridView gridView;
	public ImageButton backButton;
	public ImageButton searchButton;
	public int searchType = 2;
	public boolean sortByHot = false, sortByUpdated = false;
	public VMSCoreService service;
	public Page page;
	public List<PlaylistInfo> playlists;
	public List<VodInfo> vods;
	public String latestEpisodeText = "";
	public String lastCid;
	public BonatvApplication app;
	public int itemOffset = 0, pageSize = 10;
	public int categoryId = -1;
	public String keyword;

	/**
	 * Turns a grid position into a 1-based page number using the fixed pageSize field of 10, not
	 * page.pageSize. For example, position 25 gives pageIndex 2 and page 3, and position 0 gives
	 * page 1. The text shows twice pageCount as the total, so pageCount 4 shows "3/8". page must
	 * be non-null here.
	 */
	public static void updatePageIndicator(BonatvVODCategoryActivity activity, int position) {
		int pageIndex = position / activity.pageSize;
		int pageNo = 1;
		if (position != 0) {
			pageNo = 1 + pageIndex;
		}
		TextView pageText = activity.pageText;
		if (pageText != null) {
			pageText.setText(String.valueOf(pageNo) + "/" + activity.page.pageCount.intValue() * 2);
		}
	}

	/**
	 * Zeroes the paging counters and clears both sort flags and lastCid. The result lists are
	 * cleared in place rather than replaced. page is dereferenced without a check, so it must
	 * already exist.
	 */
	public static void resetData(BonatvVODCategoryActivity activity) {
		activity.page.pageCount = 0;
		activity.page.pageNo = 1;
		activity.page.total = 0;
		activity.sortByHot = false;
		activity.sortByUpdated = false;
		activity.lastCid = null;
		if (activity.playlists != null) {
			activity.playlists.clear();
		}
		if (activity.vods != null) {
			activity.vods.clear();
		}
		if (activity.gridView != null) {
			activity.gridView.notifyDataChanged();
		}
	}

	/**
	 * With reset true, it asks for the current page and installs a fresh adapter. With reset
	 * false, it first advances page.pageNo and the callback appends to the list already shown. The
	 * return value is read from page right after the search call. It is false only when pageNo has
	 * reached pageCount, and true when either of them is null.
	 */
	public final boolean loadData(final String filter, final boolean reset) {
		if (!reset && page != null)
			page.pageNo++;
		// append the filter to the search keyword
		String cid = keyword;
		if (filter != null && !filter.isEmpty()) {
			// Only the part before the first slash is used. For example, "drama/new" and "drama"
			// both give keyword + "|drama".
			if (filter.split("/").length > 1) {
				cid = cid + "|" + filter.split("/")[0];
			} else {
				cid = cid + "|" + filter;
			}
		}
		if (searchType == 0) {
			String orderBy = sortByHot ? "totalhot desc" : null;
			// When both sort flags are set, sorting by update time overrides sorting by
			// popularity. With neither flag set, null is passed.
			orderBy = sortByUpdated ? "updated_time desc" : orderBy;
			// service can be null here if the application had no service when onCreate or onResume
			// ran, so it is read again.
			if (service == null) {
				service = app.vmsService;
			}
			service.searchVideos(cid, VMSCoreService.PRIORITY_TAG, orderBy, new IOnListVideosCallBack() {

				@Override
				public void onListVideo(List<VodInfo> videos, Page p) {
					// A reset replaces vods with the returned list and sets up the grid's look,
					// adapter, paging listener and click handler. If gridView is null, the results
					// are not kept.
					if (reset) {
						if (gridView != null) {
							vods = videos;
							gridView.setClipToPadding(false);
							gridView.setSelected(true);
							gridView.setSelection(0);
							gridView.setSelector(android.R.color.transparent);
							gridView.setMySelector(R.drawable.topic_focus);
							gridView.setMyScaleValues(1.1f, 1.06f);
							gridView.setAdjustScrollHeight(true);
							gridView.setDataAndViewPage(
									new VodGridAdapter(
											BonatvVODCategoryActivity.this),
									new PagingListener(
											BonatvVODCategoryActivity.this),
									R.layout.vod_category_gridview_item_layout,
									true);
							gridView.setOnItemClickListener(new VodItemClickListener(
									BonatvVODCategoryActivity.this));
						}
					} else {
						vods.size();
						// An append adds the new videos to the existing list and tells the grid to
						// redraw.
						if (vods != null) {
							vods.addAll(videos);
						}
						vods.size();
						gridView.notifyDataChanged();
					}
					// Storing p as the activity's page means the next append increments from the
					// page number the server reported.
					updatePageInfo(BonatvVODCategoryActivity.this, p);
				}

				@Override
				public void onError(Error e) {
					e.toString();
					// Retries with the same filter and reset flag. There is no delay between
					// retries. An append first takes back its page step, so it asks for the same
					// page again.
					if (!reset && page != null)
						page.pageNo--;
					reloadData(BonatvVODCategoryActivity.this, filter, reset);
				}
			}, page);
		} else {
			String orderBy = sortByHot ? "totalhot desc" : null;
			orderBy = sortByUpdated ? "updated_time desc" : orderBy;
			// The playlist branch follows the video branch: same ordering, the same reset and
			// append handling on playlists, and the same retry on error.
			service.searchPlayList(cid, VMSCoreService.PRIORITY_TAG, orderBy,
					new IOnListPlaylistCallBack() {

						@Override
						public void onListPlaylist(
								List<PlaylistInfo> listPlayList, Page p) {
							listPlayList.size();
							if (reset) {
								if (gridView != null) {
									// A reset replaces playlists with the returned list, and the
									// category adapter and listeners then read it from the
									// activity.
									playlists = listPlayList;
									gridView.setClipToPadding(false);
									gridView.setSelected(true);
									gridView.setSelection(0);
									gridView.setSelector(android.R.color.transparent);
									gridView.setMySelector(R.drawable.topic_focus);
									gridView.setMyScaleValues(1.1f, 1.06f);
									gridView.setAdjustScrollHeight(true);
									// data loaded; now update areas' info and
									// set corresponding listeners
									gridView.setDataAndViewPage(
											new VodCategoryAdapter(
													BonatvVODCategoryActivity.this),
											new VodCategoryPagingListener(
													BonatvVODCategoryActivity.this),
											R.layout.vod_category_gridview_item_layout,
											true);
									gridView.setOnItemClickListener(new CategoryItemClickListener(
											BonatvVODCategoryActivity.this));
								}
							} else {
								playlists.size();
								// An append adds the new playlists to the existing list and tells
								// the grid to redraw.
								if (playlists != null) {
									playlists.addAll(listPlayList);
								}
								playlists.size();
								gridView.notifyDataChanged();
							}
							updatePageInfo(BonatvVODCategoryActivity.this, p);
						}

						@Override
						public void onError(Error e) {
							e.toString();
							if (!reset && page != null)
								page.pageNo--;
							reloadData(BonatvVODCategoryActivity.this, filter, reset);
						}
					}, page);
		}
		// This is checked on the page as it stands when the search call returns.
		if (page != null && page.pageNo != null && page.pageCount != null)
			return !(page.pageNo >= page.pageCount);
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityTracker.add(this);
		setContentView(R.layout.activity_bonatv_vodcategory);
		gridView = (CustomGridView) findViewById(R.id.gv_vod_list);
		TextView categoryTitle = (TextView) findViewById(R.id.tv_category_title);
		TextView tv_page_txt = (TextView) findViewById(R.id.tv_page_unit);
		TextView tv_unit_txt = (TextView) findViewById(R.id.tv_unit);
		totalText = (TextView) findViewById(R.id.tv_total);
		pageText = (TextView) findViewById(R.id.tv_page);
		Bundle bundle = getIntent().getExtras();
		// The extras must exist and "boratv.cid" must hold an integer string. Integer.parseInt
		// throws NumberFormatException otherwise.
		keyword = bundle.getString("boratv.keyword");
		categoryId = Integer.parseInt(bundle.getString("boratv.cid"));
		categoryTitle.setText(keyword);
		app = (BonatvApplication) getApplication();
		categoryTitle.setTypeface(app.getTypeface(false));
		pageText.setTypeface(app.getTypeface(false));
		totalText.setTypeface(app.getTypeface(false));
		tv_page_txt.setTypeface(app.getTypeface(false));
		tv_unit_txt.setTypeface(app.getTypeface(false));
		latestEpisodeText = getResources().getString(
				R.string.vod_category_content_latest_episode);
		// the film category lists videos, the others list playlists
		if (categoryId == 1) {
			searchType = 0;
		}
		// prepare paging
		service = app.vmsService;
		page = new Page();
		// Request size comes from a resource and is separate from the pageSize field that
		// updatePageIndicator uses.
		page.pageSize = getResources().getInteger(R.integer.page_size);
		page.pageNo = 1;
		try {
			// Ids 1 to 8 each pick their own sub-title array. Any other id leaves secondTitles
			// null, and a failed resource lookup is printed and otherwise ignored.
			switch (categoryId) {
			case 2:
				secondTitles = getResources().getStringArray(
						R.array.category_second_title_drama);
				break;
			case 1:
				secondTitles = getResources().getStringArray(
						R.array.category_second_title_film);
				break;
			case 3:
				secondTitles = getResources().getStringArray(
						R.array.category_second_title_entertainment);
				break;
			case 4:
				secondTitles = getResources().getStringArray(
						R.array.category_second_title_discover);
				break;
			case 5:
				secondTitles = getResources().getStringArray(
						R.array.category_second_title_music);
				break;
			case 6:
				secondTitles = getResources().getStringArray(
						R.array.category_second_title_child);
				break;
			case 7:
				secondTitles = getResources().getStringArray(
						R.array.category_second_title_national);
				break;
			case 8:
				secondTitles = getResources().getStringArray(
						R.array.category_second_title_endfilm);
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		backButton = (ImageButton) findViewById(R.id.ib_vod_back);
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View eventSource) {
				BonatvVODCategoryActivity.this.finish();
			}
		});
		searchButton = (ImageButton) findViewById(R.id.ib_search);
		searchButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View eventSource) {
				app.startActivityWithExtras(
						BonatvSearchVideosActivity.class, null);
			}
		});
		listView = (CustomListView) findViewById(R.id.lv_category);
		listView.setDivider(null);
		listView.setLoop(true);
		listView.focusOnTouch = true;
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setFocusableInTouchMode(true);
		// The list's rows come from CategoryListAdapter, wrapped by CustomListAdapter. Row 0
		// starts checked and focused.
		listView.dataSource = new CategoryListAdapter(this);
		listView.pendingSelection = R.layout.category_item_layout;
		listView.setAdapter(new CustomListAdapter(listView));
		listView.setItemChecked(0, true);
		listView.setOnItemClickListener(new CategorySelectListener(this));
		listView.requestFocus();
		// The first load runs after the views, page and service are ready, since loadData reads
		// all of them.
		loadData(null, true);
		marqueeView = (MarqueenMessge) findViewById(R.id.mm_category_message);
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
		// service is read from the application again before resuming, in case it was null when
		// onCreate ran.
		if (service == null) {
			service = app.vmsService;
		}
		super.onResume();
	}

	/**
	 * Adopts p as the activity's page even when p is null. Labels change only when p is non-null
	 * and its total is not -1. The page label is written once: its tag is then set to pageCount,
	 * and later calls leave it alone. For example, pageNo 1 and pageCount 3 give "1/6".
	 */
	public static void updatePageInfo(BonatvVODCategoryActivity activity, Page p) {
		activity.page = p;
		if (p != null && p.total != -1) {
			if (activity.totalText != null) {
				activity.totalText.setText(String.valueOf(activity.page.total));
			}
			if (activity.pageText != null) {
				if (activity.pageText.getTag() == null) {
					activity.pageText.setText(activity.page.pageNo + "/" + activity.page.pageCount * 2);
					activity.pageText.setTag(activity.page.pageCount);
				}
			}
		}
	}

	/**
	 * Static entry point used by the search error callbacks to repeat a load.
	 */
	public static boolean reloadData(BonatvVODCategoryActivity activity, String filter, boolean reset) {
		return activity.loadData(filter, reset);
	}
}
