/*
 * Search screen that queries the VMS service for videos, playlists or both, and shows the merged
 * hits in one list. onCreate goes on only for an authenticated account; otherwise it opens the
 * login screen and finishes. It also creates the shared VMS service from the account's product
 * config when the application has none yet. search reads the type from the dropdown and sends
 * asynchronous requests whose callbacks store vodResults and playlistResults. refreshResults then
 * merges them into displayList as PlaylistInfo, drops untagged entries, and binds or refreshes the
 * list adapter. A failed request reruns the search after one second while the screen is open.
 */
package com.torrozo;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import app.dialog.CustomListAdapter;
import app.activity.ActivityTracker;
import app.license.LicenseManager;
import app.license.LicenseManager.AccountInfo;
import app.license.LicenseManager.ProductInfo;
import app.vod.ui.MarqueeActivity;
import app.vod.ui.SearchBackspaceListener;
import app.vod.ui.SearchClearListener;
import app.vod.ui.SearchResultAdapter;
import app.vod.ui.SearchResultClickListener;

import b00li.vms.VMSCoreService;
import b00li.vms.VMSCoreService.Page;
import b00li.vms.listPlaylist.PlaylistInfo;
import b00li.vms.listVideo.VodInfo;
import b00li.widget.CustomListView;

import com.torrozo.BonatvApplication.AuthState;
import com.torrozo.widget.DataLoadingView;
import com.torrozo.widget.DropdownListWidget;
import com.torrozo.widget.KeyPadWidget;
import com.torrozo.widget.KeyPadWidget.OnKeyDownCallback;
import com.torrozo.widget.SearchWidget;
import com.torrozo.widget.SearchWidget.SearchCallback;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BonatvSearchVideosActivity extends MarqueeActivity implements OnKeyDownCallback, SearchCallback {

    /**
     * 0 searches videos only, 2 playlists only, and any other value both. 1 is the default and is
     * overwritten from the dropdown on each search.
     */
    public int searchType = 1;

    public DropdownListWidget typeDropdown;
    public ImageButton clearOneButton, clearAllButton;
    public KeyPadWidget keyPad;
    public SearchWidget searchWidget;
    public CustomListView resultList;
    public DataLoadingView loadingView;

    public VMSCoreService vmsService;
    /**
     * displayList is what the list shows and is rebuilt from the two result lists on each refresh;
     * it stays null until the first results arrive.
     */
    public List<PlaylistInfo> displayList, playlistResults;
    public List<VodInfo> vodResults;

    public BonatvApplication app3;
    public LicenseManager authManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Added to ActivityTracker before the auth check, so it is added even when it finishes at
        // once.
        ActivityTracker.add(this);
        setContentView(R.layout.activity_bonatv_search_videos);

        //views
        RelativeLayout layout_left_box = (RelativeLayout)this.findViewById(R.id.rl_left_box);
        searchWidget = (SearchWidget) this.findViewById(R.id.sw_header);
        RelativeLayout layout_button_box = (RelativeLayout)this.findViewById(R.id.ll_botton_box);
        this.typeDropdown = (DropdownListWidget) this.findViewById(R.id.sn_type);
        this.clearAllButton = (ImageButton) this.findViewById(R.id.ib_clear_all);
        this.clearOneButton = (ImageButton) this.findViewById(R.id.ib_clear_one);
        this.keyPad = (KeyPadWidget) this.findViewById(R.id.kp_keyboard);

        RelativeLayout layout_right_panel= (RelativeLayout)this.findViewById(R.id.rl_right_panel);
        this.resultList = (CustomListView) this.findViewById(R.id.lv_videos);

        this.loadingView = (DataLoadingView) this.findViewById(R.id.dlv_list);

        app3 = (BonatvApplication) this.getApplication();
        AuthState state = app3.getAuthState();
        // 如果没有登录，跳转登录
        if (state != AuthState.NORMAL) {
            // The CID is passed on; startLoginActivity adds it as the "cid" extra only when it is
            // non-null.
            app3.startLoginActivity(app3.authManager.getCid());
            // finish this activity
            this.finish();
            return;
        }
        authManager = app.authManager;
        this.vmsService = app.vmsService;
        if (vmsService == null && authManager != null) {
            AccountInfo info = authManager.loadAccountInfo();
            //获取cid相关信息
            ProductInfo prod = info.findProductByCid();

            String host = "", rtmfphost = "", uid = "", cid = "", vod_uid = "", vod_host = "", refer="", ad_asset="", vod_rtmfp_host="";
            if(prod == null){
                return;
            }
            // Each config key falls back to "" when missing, and initVmsService builds the service
            // only when uid, host, referer and rtmfp host are all non-empty.
            host = info.productConfig.optString("vms_host", "");
            rtmfphost = info.productConfig.optString("vms_rtmfp_host", "");
            uid = info.productConfig.optString("vms_uid", "");
            cid = info.productConfig.optString("vms_live_cid", "");
            vod_uid = info.productConfig.optString("vms_vod_uid", "");
            vod_host = info.productConfig.optString("vms_vod_host", "");
            vod_rtmfp_host = info.productConfig.optString("vms_vod_rtmfp", "");
            refer =  info.productConfig.optString("vms_referer", "");
            cid =  info.productConfig.optString("vms_hot_cid", "");
            ad_asset =  info.productConfig.optString("vms_ad_asset", "");
            String marqueeText = info.productConfig.optString("vms_marquee_text", "");

            app3.initVmsService(uid, host, refer, rtmfphost, vod_uid, vod_host, vod_rtmfp_host);
            vmsService = app.vmsService;
            this.vmsService.setMarqueeMsg(marqueeText);
        }

        // font control
        Typeface typeFace = app.getTypeface(true);
        // The typeface is null when no license server was configured, and the widgets are then
        // left unchanged.
        if (typeFace != null) {
         searchWidget.setTypeFace(typeFace);
         typeDropdown.setTypeFace(typeFace);
         keyPad.setTypeFace(typeFace);
        }

        // set all call backs
        if (this.keyPad != null)
        this.keyPad.setOnKeyDownCallback(this);
        if (this.searchWidget != null)
        this.searchWidget.setSearchCallback(this);
        this.clearOneButton.setOnClickListener(new SearchBackspaceListener(this));
        this.clearAllButton.setOnClickListener(new SearchClearListener(this));
    }

    /**
     * Does nothing without a VMS service. A null query empties the shown list and hides the
     * loading view without sending any request.
     */
    public void search(final String query) {
        if (this.vmsService == null)
            return;

        if (this.typeDropdown != null)
         this.searchType = this.typeDropdown.getType();

        if (query == null) {
            // Before the first results there is no list to empty.
            if (this.displayList == null) {
                this.loadingView.setVisibility(View.INVISIBLE);
                return;
            }
            this.displayList.clear();
            ((BaseAdapter) this.resultList.getAdapter()).notifyDataSetChanged();
            this.loadingView.setVisibility(View.INVISIBLE);
            return;
        }

        this.loadingView.setVisibility(View.VISIBLE);
        // Types 0 and 2 each make a single request and refresh with their own list type.
        if (this.searchType == 0) {
            searchVideos(query, new VodListCallback() {
                public void onVodList(List<VodInfo> vodList) {
                    vodResults = vodList;
                    refreshResults(BonatvSearchVideosActivity.this, 0);
                }
            });
            return;
        } else if (this.searchType == 2) {
            searchPlaylists(query, new PlaylistCallback() {
                public void onPlaylistList(List<PlaylistInfo> playlistList) {
                    playlistResults = playlistList;
                    refreshResults(BonatvSearchVideosActivity.this, 2);
                }
            });
            return;
        }

        // A combined search chains the requests: playlists are requested only after videos answer,
        // and refreshResults runs once, with type 1, after both have arrived.
        searchVideos(query, new VodListCallback() {
            public void onVodList(List<VodInfo> vodList) {
                vodResults = vodList;
                searchPlaylists(query, new PlaylistCallback() {
                    public void onPlaylistList(List<PlaylistInfo> playlistList) {
                        playlistResults = playlistList;
                        refreshResults(BonatvSearchVideosActivity.this, 1);
                    }
                });
            }
        });
    }
    
    /**
     * Searches playlists by title priority. With a null callback the results are only stored in
     * playlistResults, and the screen is not refreshed.
     */
    public final void searchPlaylists(final String query, final PlaylistCallback callback) {
        Page page = new Page(200, 1);
        this.vmsService.searchPlayList(query, VMSCoreService.PRIORITY_TITLE, null, new VMSCoreService.IOnListPlaylistCallBack() {
            // On error the whole search reruns one second later with the current dropdown type,
            // without blocking the callback thread. There is no retry count, so a lasting error
            // repeats every second until the screen is closed.
            public void onError(Error e) {
                resultList.postDelayed(new Runnable() {
                    public void run() {
                        if (!isFinishing())
                            search(query);
                    }
                }, 1000);
            }
            
            public void onListPlaylist(List<PlaylistInfo> playlistInfos, Page page) {           
                if (callback != null)
                    callback.onPlaylistList(playlistInfos);
                else
                    playlistResults = playlistInfos;
            }
        }, page);       
    }

    /**
     * Works like searchPlaylists but for videos, including the one-second rerun of the whole
     * search on error; a null callback just stores vodResults.
     */
    public final void searchVideos(final String query, final VodListCallback callback) {
        Page page = new Page(200, 1);

        this.vmsService.searchVideos(query, VMSCoreService.PRIORITY_TITLE, null, new VMSCoreService.IOnListVideosCallBack() {
            public void onError(Error e) {
                resultList.postDelayed(new Runnable() {
                    public void run() {
                        if (!isFinishing())
                            search(query);
                    }
                }, 1000);
            }
            
            public void onListVideo(List<VodInfo> videoInfos, Page page) {
                //获取存储列表和页数信息
                if (callback != null)
                    callback.onVodList(videoInfos);
                else
                    vodResults = videoInfos;
            }
        }, page);   
    }
    
    /**
     * Result callbacks that search uses to chain its requests and call refreshResults with the
     * matching list type.
     */
    public interface PlaylistCallback {
        void onPlaylistList(List<PlaylistInfo> playlistList);
    };

    public interface VodListCallback {
        void onVodList(List<VodInfo> videoList);
    };
    
    /**
     * Static and driven only by the activity's fields, so any callback can call it with its
     * activity. listType 0 shows videos only, 2 shows playlists only, and any other value shows
     * playlists followed by videos; each VodInfo is converted with toPlayListInfo. For example, 3
     * playlists and 2 videos give 5 entries, fewer once untagged ones are dropped.
     */
    public static void refreshResults(BonatvSearchVideosActivity activity, int listType) {
        if (activity.resultList == null)
            return;
        
        // both lists missing?
        if (activity.vodResults == null && activity.playlistResults == null)
            return;
        
        if (activity.displayList == null)
            activity.displayList = new ArrayList<PlaylistInfo>();
        
        if (listType == 0) {
            // VOD only
            activity.displayList.clear();
            if (activity.vodResults != null && activity.vodResults.size() > 0) {
                for (VodInfo info : activity.vodResults) {
                    activity.displayList.add(info.toPlayListInfo());
                }
            }            
        } else if (listType == 2) {
            activity.displayList.clear();
            // A copy, so the tag filter below and the next clear() leave playlistResults whole.
            activity.displayList.addAll(activity.playlistResults);
        } else {
            // Both playlist and vod
            activity.displayList.clear();
            activity.displayList.addAll(activity.playlistResults);
    
            if (activity.vodResults != null && activity.vodResults.size() > 0) {
                for (VodInfo info : activity.vodResults) {
                    activity.displayList.add(info.toPlayListInfo());
                }
            }
        }
        
        // remove items without tags
        for (Iterator<PlaylistInfo> i = activity.displayList.iterator(); i.hasNext();) {
            PlaylistInfo info = i.next();
            if (info.getTags() == null)
                i.remove();
        }

        activity.loadingView.setVisibility(View.INVISIBLE);
        
        // set data source 
        if (activity.resultList != null && activity.resultList.getCount() > 0) {
            ((BaseAdapter) activity.resultList.getAdapter()).notifyDataSetChanged();
        } else {
            activity.resultList.dataSource = new SearchResultAdapter(activity);
            activity.resultList.pendingSelection = R.layout.search_videos_lv_result_item;
            activity.resultList.setAdapter(new CustomListAdapter(activity.resultList));
            activity.resultList.setOnItemClickListener(new SearchResultClickListener(activity));
        }
    }
    
    /**
     * The lifecycle overrides from here on only call through to MarqueeActivity.
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
