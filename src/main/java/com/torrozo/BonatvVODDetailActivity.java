/*
 * Shows the detail screen for either a single video (type 1) or a playlist of episodes (any other
 * type) and plays the chosen item in an embedded P2PSPlayer that switches between an inline and a
 * full-screen layout. onCreate reads the intent extras, makes sure a VMS service and a valid
 * authorization exist, fills the detail texts, and creates or loads the play-history entry. For a
 * playlist, loadEpisodes then asks the VMS service for its videos, picks the episode to resume and
 * starts it. Timed work goes through detailHandler: periodic progress saves, delayed seeks,
 * auto-hiding of the floating episode list and a once-a-minute idle check. Key presses, clicks and
 * player completion update lastActionTime, the full-screen state and the episode selection marks.
 */
package com.torrozo;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import app.activity.ActivityTracker;
import app.dialog.ContentDialog;
import app.history.db.HistoryDatabase;
import app.license.LicenseManager;
import app.license.LicenseManager.AccountInfo;
import app.logging.StreamLogger;
import media.CompletionListener;
import app.media.DownloadService;
import app.media.P2PManager;
import app.media.P2PMediaPlayer;
import media.PlayErrorListener;
import app.device.AppUtils;
import app.vod.ui.DetailCancelListener;
import app.vod.ui.DetailCloseClickListener;
import app.vod.ui.DetailSessionConflictListener;
import app.vod.ui.EpisodeClickListener;
import app.vod.ui.EpisodeFocusRunnable;
import app.vod.ui.EpisodeGridAdapter;
import app.vod.ui.FocusLogRunnable;
import app.vod.ui.MarqueeActivity;
import app.vod.ui.PlaybackCheckListener;
import app.vod.ui.RelatedVideoClickListener;
import app.vod.ui.SwipeGestureListener;
import app.vod.ui.VodDetailSwipeListener;
import app.vod.ui.VodDetailTouchListener;
import app.vod.ui.VodDetailTouchWakeListener;
import app.vod.ui.VodFocusRunnable;
import app.vod.ui.VodInfoGridAdapter;
import app.vod.ui.VodListListener;
import app.vod.ui.VodListScrollListener;

import b00li.vms.VMSCoreService;
import b00li.vms.listPlaylist.PlaylistInfo;
import b00li.vms.listVideo.VodInfo;
import b00li.widget.CustomGridView;
import b00li.widget.GeneralListView;
import b00li.widget.MarqueenMessge;
import b00li.widget.MarqueenTextView;

import com.torrozo.user.LoginActivity;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import welbetor.P2PSPlayer;

public class BonatvVODDetailActivity extends MarqueeActivity {
    /**
     * Message codes handled by dispatchMessage on detailHandler. They only need to differ from
     * each other, because removeMessages and sendEmptyMessageDelayed match on them.
     */
    private static final int SHOW_PROGRESS = 10013;
    private static final int SEEK_TO = 10014;
    public static final int CLOSE_FLOAT_LIST = 10015;
    private static final int PLAY_OVER_TIME = 10016;
    private static final int LOG_FOCUS_INFO = 10017;

    /**
     * onCreate replaces this with the "type" extra. Bundle.getInt gives 0 when the key is absent,
     * and 0 matches no case in the onCreate switch. loadEpisodes still treats every value other
     * than 1 as a playlist.
     */
    public int type = 2;
    /**
     * The playlist's link id when it has one, otherwise its plain id. It is the key for the
     * history row, the play_status row and the played-episode inserts.
     */
    public String playlistId;
    public PlaylistInfo playlistInfo;
    public VodInfo vodInfo;
    public TextView titleView;
    public TextView districtView;
    public TextView categoryView;
    public TextView actorView;
    public TextView createTimeView;
    public TextView descriptionView;
    public P2PSPlayer player;


    public BonatvApplication application;

    public String nav;
    public RelativeLayout floatEpisodesPanel;
    public GeneralListView floatEpisodesList;

    public String category;
    /**
     * Wall-clock milliseconds of the last handled key press. The value 0 means "restart the idle
     * clock": elapsedSinceLastAction sees a gap of more than 30 days, stores the current time and
     * returns 0.
     */
    public long lastActionTime = 0L;
    /**
     * Idle limit in seconds that checkPlayTimeout compares against elapsedSinceLastAction() /
     * 1000.
     */
    public long maxPlaySeconds = 14400L;
    /**
     * Server-clock time taken in onCreate. isRecentDate uses it as "today" and falls back to the
     * device clock while it is 0.
     */
    public long startTime = 0L;
    public HistoryDatabase playHistory;

    /**
     * Episode numbers (VodInfo.getNo values, not positions in vodList) already watched in this
     * playlist. They are read from play_status in onCreate and appended as episodes start. The
     * list may hold the same number twice, which isEpisodePlayed tolerates because it only tests
     * for presence.
     */
    public List<Integer> playedEpisodes;
    public MarqueenTextView stopInfoText;
    public VMSCoreService vmsService;
    public LinearLayout relatedBox;

    /**
     * Episodes returned by listVideos, kept in the service's order. currentEpisodeIndex is a
     * position in this list.
     */
    public List<VodInfo> vodList;

    /**
     * Input for playEpisode. buildPlayParams fills it from vodHost and vodRtmfpHost.
     */
    public static class PlayParams {
        public String title;
        public String url;
        public boolean allowP2P;
        public String rtmfpHost;
    }

    public LicenseManager vodSession;
    public CustomGridView episodesGrid;
    /**
     * Comes from the "cid" extra, with -1 when the extra is absent. The value 8 makes a playlist
     * with no history start at the last entry of vodList instead of the first.
     */
    public int cid = -1;

    // 控制器
    public Controller controller;
    public ContentDialog dialog;

    /**
     * Inline layout params of the player container and of the player, saved when entering full
     * screen. switchFull(false) puts them back when they are non-null.
     */
    public LayoutParams normalLayoutParams = null;
    public LayoutParams playerLayoutParams = null;

    public RelativeLayout playerLayout = null;
    public RelativeLayout rightInfoLayout = null;
    public RelativeLayout episodesLayout = null;
    /**
     * The view that had focus just before full screen. Leaving full screen gives focus back to it.
     */
    public View focusedView = null;

    public Handler detailHandler;

    public boolean fullScreen = false;
    public String vodLinkId;
    /**
     * History entry for the current video or playlist. playEpisode compares its id with playlistId
     * and with vodLinkId to decide whether to seek to the saved position. reportPlayProgress
     * writes the player position into it.
     */
    public HistoryDatabase.HistoryEntry playRecord;
    /**
     * Passed as true to vodSession.startChecks on the first check that onResume or playEpisode
     * starts, and as false after that.
     */
    public boolean firstLoad = true;

    /**
     * Screen height in pixels minus the floating panel height dimension. For example, 1080 px
     * minus 300 px gives 780.
     */
    public float floatPanelHeight = 0.0F;


    /**
     * Hosts that buildPlayParams puts into each PlayParams. setVodHosts sets them from the account
     * config or from the VMS service.
     */
    public String vodHost;
    public String vodRtmfpHost;
    /**
     * Position in vodList of the playing episode, or -1 until the episode list arrives.
     * setEpisodeSelected and setFloatEpisodeSelected do nothing for -1.
     */
    public int currentEpisodeIndex = -1;

    /**
     * Both are created together on the first switch to full screen and are kept for the rest of
     * the activity.
     */
    public GestureDetector gestureDetector;
    public SwipeGestureListener gestureListener;

    public Button zoomInButton;

    @SuppressLint({ "SimpleDateFormat"})
    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityTracker.add(this);
        setContentView(R.layout.activity_bonatv_detail);

        titleView = (TextView) this.findViewById(R.id.tv_detail_title);
        districtView = (TextView) this.findViewById(R.id.tv_district);
        categoryView = (TextView) this.findViewById(R.id.tv_category);
        descriptionView = (TextView) this.findViewById(R.id.tv_description);
        actorView = (TextView) this.findViewById(R.id.tv_actor);
        createTimeView = (TextView) this.findViewById(R.id.tv_ctime);

        TextView districtLabel = (TextView) this.findViewById(R.id.tv_district_label);
        TextView categoryLabel = (TextView) this.findViewById(R.id.tv_category_label);
        TextView actorLabel = (TextView) this.findViewById(R.id.tv_actor_label);
        TextView cTimeLabel = (TextView) this.findViewById(R.id.tv_ctime_label);

        relatedBox = (LinearLayout) this.findViewById(R.id.ll_related_box);
        TextView hotTitle = (TextView) this.findViewById(R.id.tv_hot_title);


        /**
         * 初始化播放视频界面所需参数
         */
        // 初始化播放界面
        playerLayout = (RelativeLayout) this.findViewById(R.id.rl_player);
        rightInfoLayout = (RelativeLayout) this.findViewById(R.id.rv_right_detail_info);
        episodesLayout = (RelativeLayout) this.findViewById(R.id.rl_episodes);
        player = (P2PSPlayer) this.findViewById(R.id.p2p_player);
        controller = (Controller) LayoutInflater.from(this).inflate(R.layout.controller, null);
        floatEpisodesPanel = (RelativeLayout) this.findViewById(R.id.rl_float_episodes);
        floatEpisodesList = (GeneralListView) this.findViewById(R.id.glv_list);
        episodesGrid = (CustomGridView) this.findViewById(R.id.gv_detail_episodes);
        // getDimension returns pixels, so both terms are in pixels.
        floatPanelHeight = this.getResources().getDisplayMetrics().heightPixels
                - this.getResources().getDimension(R.dimen.vod_detail_float_episode_set_panel_height);

        // The no-argument Handler binds to the looper of the thread running onCreate, the main
        // thread, so every message is handled on the UI thread. Each one goes to the static
        // dispatchMessage with this activity.
        this.detailHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                BonatvVODDetailActivity.dispatchMessage(BonatvVODDetailActivity.this, msg);
            }
        };


        //获取参数
        Bundle extras = this.getIntent().getExtras();
        this.type = extras.getInt("type");
        this.nav = extras.getString("nav");
        this.cid = extras.getInt("cid",-1);

        application = (BonatvApplication) this.getApplication();
        vodSession = application.authManager;
        playHistory = application.playHistory;
        // Taken before any branch can finish the activity, so isRecentDate uses the server's idea
        // of the current day.
        startTime = vodSession.serverClock.getTime2();

        titleView.setTypeface(application.getTypeface(true));
        districtLabel.setTypeface(application.getTypeface(false));
        categoryLabel.setTypeface(application.getTypeface(false));
        actorLabel.setTypeface(application.getTypeface(false));
        cTimeLabel.setTypeface(application.getTypeface(false));

        hotTitle.setTypeface(application.getTypeface(false));
        //获取VMS服务
        this.vmsService = application.vmsService;

        // The stop notice is a child of the player view. It stays hidden until checkPlayTimeout
        // finds the idle time close to maxPlaySeconds.
        this.stopInfoText = (MarqueenTextView)this.player.findViewById(R.id.stopVodeoInfo);
        this.stopInfoText.setVisibility(View.INVISIBLE);
        this.stopInfoText.setFocusToScroll(false); // 默认不进行滚动

        // When the application has no VMS service yet, this builds one from the stored account's
        // product config. With no stored account, the user is sent to login and the return skips
        // the rest of onCreate. If no product matches or initVmsService returns false, vmsService
        // stays null, and loadVideoInfo, loadEpisodes and loadRelatedVideos then return without
        // requesting anything.
        if (vmsService == null) {
            AccountInfo accountInfo = vodSession.loadAccountInfo();
            if(accountInfo == null) {
                application.showToastResource(R.string.user_mod_status_check_notfoud_msg, true);
                application.startActivityWithExtras(LoginActivity.class, null);
                finish();
                return;
            }
            if (accountInfo.findProductByCid() != null) {
                // optString with a "" default means a missing key arrives as an empty string
                // instead of null.
                String vmsHost = accountInfo.productConfig.optString("vms_host", "");
                String vmsRtmfpHost = accountInfo.productConfig.optString("vms_rtmfp_host", "");
                String vmsUid = accountInfo.productConfig.optString("vms_uid", "");
                String vmsLiveCid = accountInfo.productConfig.optString("vms_live_cid", "");
                String vmsVodUid = accountInfo.productConfig.optString("vms_vod_uid", "");
                String vmsVodHost = accountInfo.productConfig.optString("vms_vod_host", "");
                String vmsVodRtmfp = accountInfo.productConfig.optString("vms_vod_rtmfp", "");
                String vmsReferer = accountInfo.productConfig.optString("vms_referer", "");
                String vmsHotCid = accountInfo.productConfig.optString("vms_hot_cid", "");
                String vmsAdAsset = accountInfo.productConfig.optString("vms_ad_asset", "");
                String vmsMarqueeText = accountInfo.productConfig.optString("vms_marquee_text", "");
                // The field and the marquee text are set only when initVmsService reports success.
                if (application.initVmsService(vmsUid, vmsHost, vmsReferer, vmsRtmfpHost , vmsVodUid, vmsVodHost, vmsVodRtmfp)) {
                    this.vmsService = application.vmsService;
                    this.vmsService.setMarqueeMsg(vmsMarqueeText);
                }
                
            }
        }


        // showLicenseMessage fills and shows this dialog. Its OK button and its cancel action go
        // to listeners that receive this activity.
        this.dialog = new ContentDialog(this, R.layout.msg_dialog, false);
        this.dialog.dimDisabled = true;
        ((Button) ((ViewGroup) this.dialog.contentView).findViewById(R.id.buttonOK))
                .setOnClickListener(new DetailCloseClickListener(this));

        dialog.setBackgroundRes(0);
        dialog.cancelListener = new DetailCancelListener(this);

        // Each listener is installed only when none is set, so a listener already present is kept.
        // onDestroy sets both back to null.
        if (vodSession != null) {
            if (vodSession.changeListener == null) {
                vodSession.changeListener = new PlaybackCheckListener(this);
            }
            if (vodSession.ownershipListener == null) {
                vodSession.ownershipListener = new DetailSessionConflictListener(this);
            }
        }

        // Any state other than NORMAL sends the user to login and finishes before anything is
        // played. For EXPIRE, the cid comes from the stored account; otherwise it comes from
        // vodSession.getCid().
        final BonatvApplication.AuthState as = application.getAuthState();
        if (as != BonatvApplication.AuthState.NORMAL) {
            // 授权异常时跳转登录并退出
            String expiredCid = null;
            if (as == BonatvApplication.AuthState.EXPIRE) {
                expiredCid = vodSession.loadAccountInfo().cid;
            }
            String loginCid = expiredCid == null ? vodSession.getCid() : expiredCid;
            application.startLoginActivity(loginCid);
            finish();
            return;
        } else {
            AccountInfo accountInfo = vodSession.loadAccountInfo();
            String vmsVodHost = accountInfo.productConfig.optString("vms_vod_host", "");
            String vmsVodRtmfp = accountInfo.productConfig.optString("vms_vod_rtmfp", "");
            // Empty config values leave the service's hosts in place (see setVodHosts).
            setVodHosts(vmsVodHost, vmsVodRtmfp);
        }

        switch (this.type) {
        case 1:
            this.vodInfo = (VodInfo) extras.getSerializable("info");
            new StringBuilder("oncreate vod:").append(this.vodInfo).toString();

            // Prefers the link id, so history and progress rows are keyed by it whenever the video
            // has one.
            vodLinkId = (this.vodInfo!=null && this.vodInfo.getLinkId()!=null)?this.vodInfo.getLinkId():this.vodInfo.getId();

            setDetailTexts(vodInfo.getName(), vodInfo.getOrgin(), nav, vodInfo.getActor(), vodInfo.getCreatedTime(),
                    vodInfo.getDescription());

            // setDetailTexts has already run, so the texts are filled even when this check then
            // finishes the activity.
            if(vodLinkId == null) {
                application.showToastResource(R.string.vod_video_is_not_exists, true);
                finish();
                return;
            }

            // An existing entry keeps its saved episode and position, and only its thumbnail and
            // timestamp are refreshed. A new video gets an in-memory entry at episode 0 and
            // position 0, and the VodInfo itself is saved as history.
            playRecord = playHistory.findHistory(vodLinkId);
            if (playRecord != null) {
                this.playHistory.updateThumbnail(vodLinkId,this.vodInfo.getThumbnail(),new Date().getTime());
            }else{
                playRecord = new HistoryDatabase.HistoryEntry();
                playRecord.id = vodLinkId;
                playRecord.currentEpisode = 0;
                playRecord.currentPosition = 0L;
                playRecord.lastEpisode = 0;
                playHistory.saveHistory(this.vodInfo);
            }
            // 开始播放
            startPlayback(vodInfo.getPlaypath(), vodInfo.getName());
            // 加载详情
            loadVideoInfo(vodLinkId, "video");
            break;
        case 2:
            // 获取传递的参数
            this.playlistInfo = (PlaylistInfo) extras.getSerializable("info");
            new StringBuilder("oncreate play list:").append(this.playlistInfo).toString();

            playlistId = (this.playlistInfo!=null && this.playlistInfo.getLinkId() == null)
                    ?this.playlistInfo.getId()
                    :this.playlistInfo.getLinkId();

            // 从播放记录中读取已播放过的集数，没有记录时为 null
            List<Integer> played = null;
            // play_status keeps the watched episode numbers as one comma-separated string. For
            // example, "1,2,5" becomes [1, 2, 5]. With no row, played stays null and is replaced
            // by an empty list below. A row whose column is null gives an empty list directly.
            Cursor cursor = playHistory.database.query("play_status", null, "id = ?", new String[] { playlistId },
                    null, null, null);
            if (cursor.moveToFirst()) {
                played = new ArrayList<Integer>();
                String episodeNos = cursor.getString(cursor.getColumnIndexOrThrow("episodes_nos"));
                if (episodeNos != null) {
                    for (String episodeNo : episodeNos.split(",")) {
                        played.add(Integer.valueOf(Integer.parseInt(episodeNo)));
                    }
                }
            }
            cursor.close();
            this.playedEpisodes = played;
             int episodeCount = 0;
            if (this.playedEpisodes != null) {
                episodeCount = this.playedEpisodes.size();
             }else{
                this.playedEpisodes = new ArrayList<Integer>();
               
            }

            setDetailTexts(playlistInfo.getName(), playlistInfo.getOrgin(), nav, playlistInfo.getActor(), playlistInfo.getCreatedTime(),
                    playlistInfo.getDescription());

            // 加载详情
            loadVideoInfo(playlistId, "playlist");
            // hideStopInfo sets lastActionTime to 0, so the first elapsedSinceLastAction call
            // inside checkPlayTimeout restarts the idle clock at the current time. That call also
            // starts the per-minute PLAY_OVER_TIME loop.
            hideStopInfo();
            this.checkPlayTimeout();
            break;
        default:
            break;
        }

        // 加载集数
        loadEpisodes();

        zoomInButton = (Button) this.findViewById(R.id.b_zoomin);
        zoomInButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Toggles based on the current state, so switchFull(true) is never called while
                // already in full screen from here.
                switchFull(!fullScreen);
            }
        });


        this.marqueeView = (MarqueenMessge) findViewById(R.id.mm_detail_message);


        if (player != null) {
            // 设置user agent
            if(P2PSPlayer.isTVBox(this)){
                // Set on the session so it can send it with later requests, depending on whether
                // P2PSPlayer identifies the device as a TV box.
                vodSession.userAgent = "android-tvbox";
            }else{
                vodSession.userAgent = "android-phone";
            }
        }

    }

    @Override
    public void onDestroy() {

        // vodSession belongs to the application and outlives this activity. Clearing both
        // listeners stops it from holding and calling into a destroyed activity.
        if (vodSession != null) {

            vodSession.changeListener = null;
            vodSession.ownershipListener = null;
        }

        if (player != null) {
            player.stop();
            player.clear();
        }

        if (dialog != null) {
            dialog.dismissDialog();
        }
        // checkPlayTimeout re-arms PLAY_OVER_TIME every minute, so removing it here ends that
        // loop.
        this.detailHandler.removeMessages(PLAY_OVER_TIME);

        super.onDestroy();
    }

    @Override
    public void onResume() {

        // Resumes a player that onPause paused. Session checks restart only when a file is loaded,
        // with firstLoad true on the first start only.
        if (player != null && player.pausing()) {
            player.resume();
        }
        if (player != null && player.fileCount() != 0) {
            if (vodSession != null) {
                vodSession.startChecks(firstLoad);
                firstLoad = false;
            }
        }

        // reportPlayProgress reschedules itself, so the pending message is removed first to keep a
        // single progress loop. The loop restarts 3 s after each resume.
        this.detailHandler.removeMessages(SHOW_PROGRESS);
        this.detailHandler.sendEmptyMessageDelayed(SHOW_PROGRESS, 3000);

        super.onResume();
    }

    public void switchFull(boolean full) {

        if (full) {

            // Saves the inline params before they are replaced. A second call with true while
            // already full screen would overwrite them with the full-screen params.
            this.normalLayoutParams = (LayoutParams) playerLayout.getLayoutParams();
            this.playerLayoutParams = (LayoutParams) player.getLayoutParams();

            player.setFocusable(true);

            focusedView = getCurrentFocus();

            if (this.rightInfoLayout != null) {
                this.rightInfoLayout.setVisibility(View.GONE);
            }
            if (this.episodesLayout != null) {
                this.episodesLayout.setVisibility(View.GONE);
            }

            // For a playlist, the floating list appears with focus on the current episode and
            // hides itself after 5 s. Otherwise the player takes the focus.
            if (this.floatEpisodesPanel != null && this.type == 2) {
                this.floatEpisodesPanel.setVisibility(View.VISIBLE);
                this.floatEpisodesList.requestFocus();
                if (this.currentEpisodeIndex != -1) {
                    this.floatEpisodesList.focusPosition(this.currentEpisodeIndex, true);
                }
                this.scheduleHideFloatPanel(5000);
            } else {
                this.floatEpisodesPanel.setVisibility(View.GONE);
                this.player.requestFocus();
            }
            // One MATCH_PARENT params object, aligned to the parent's top-left, is used for both
            // the container and the player.
            LayoutParams rvSize = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            rvSize.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            rvSize.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            playerLayout.setLayoutParams(rvSize);
            player.setBackgroundColor(0xff000000);
            player.setLayoutParams(rvSize);

            player.showController(true);

            this.fullScreen = true;

            // Created once, on the first entry into full screen. The touch listener stays attached
            // after leaving full screen.
            if( gestureListener == null){
                gestureListener = new SwipeGestureListener(this, new VodDetailSwipeListener(this));
                gestureDetector = new GestureDetector(this, gestureListener);
                player.setOnTouchListener(new VodDetailTouchListener(this));
            }
        } else {
            this.player.showController(false);
            player.setFocusable(false);
            if (this.floatEpisodesPanel != null) {
                // Hidden as INVISIBLE here, while the timed close and the back key use GONE.
                this.floatEpisodesPanel.setVisibility(View.INVISIBLE);
            }
            if (this.normalLayoutParams != null) {
                playerLayout.setLayoutParams(this.normalLayoutParams);
            }
            if (this.playerLayoutParams != null) {
                player.setLayoutParams(this.playerLayoutParams);
            }
            if (this.rightInfoLayout != null) {
                this.rightInfoLayout.setVisibility(View.VISIBLE);

            }
            if (this.episodesLayout != null) {
                this.episodesLayout.setVisibility(View.VISIBLE);
            }

            this.fullScreen = false;
            if (focusedView != null) {
                focusedView.requestFocus();
            }
        }
        // 调整比例到自适应
        this.player.setDisplayAspectRatio(-1d);
    }

    /**
     * Static dispatcher for detailHandler messages. SHOW_PROGRESS and PLAY_OVER_TIME reschedule
     * themselves inside the methods they call. LOG_FOCUS_INFO reschedules itself every 3 s here,
     * so once sent it repeats until it is removed.
     */
    public static void dispatchMessage(BonatvVODDetailActivity activity, Message msg) {
        switch (msg.what) {
        case SHOW_PROGRESS: {
            activity.reportPlayProgress();
        }
            break;
        case SEEK_TO:
            if (true) {
                // The target position travels in arg1. seekTo posts this message again if the
                // player is still not ready.
                int pos = msg.arg1;
                activity.seekTo(pos);
               
            }
            break;
        case CLOSE_FLOAT_LIST: {
            if (activity.floatEpisodesPanel != null) {
                activity.floatEpisodesPanel.setVisibility(View.GONE);
            }
            // Focus goes back to the player whether or not the panel exists.
            activity.player.requestFocus();
        }
            break;
        case PLAY_OVER_TIME: {
            activity.checkPlayTimeout();
        }
            break;
        case LOG_FOCUS_INFO: {
            // The focus log runs 500 ms after each tick.
            activity.detailHandler.postDelayed(new FocusLogRunnable(activity), 500);
            activity.detailHandler.sendEmptyMessageDelayed(LOG_FOCUS_INFO, 3000);
        }
            break;
        default:
            break;
        }
    }

    /**
     * Shows or hides the iv_icon mark inside one grid item. It returns false for index -1, for a
     * missing grid, or when getViewByPosition finds no view for that position. It returns true
     * whenever the item view exists, even if the item has no icon.
     */
    public static boolean setEpisodeSelected(BonatvVODDetailActivity activity, int episodeIndex,  boolean isSelected) {
        if (activity.episodesGrid == null || episodeIndex == -1) {
            return false;
        }
        View episodeView = activity.episodesGrid.getViewByPosition(episodeIndex);
        if (episodeView != null) {
            View selectedIcon = episodeView.findViewById(R.id.iv_icon);
            if (selectedIcon != null) {
                if (isSelected) {
                    selectedIcon.setVisibility(View.VISIBLE);
                } else {
                    selectedIcon.setVisibility(View.GONE);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Same as setEpisodeSelected, but for a row of the floating list, found through its view
     * holder at that layout position. It returns false when no holder is bound there. The row's
     * second child is treated as the mark, and it is hidden with INVISIBLE, so the row keeps its
     * size.
     */
    public static boolean setFloatEpisodeSelected(BonatvVODDetailActivity activity, int episodeIndex,  boolean isSelected) {
        if (activity.floatEpisodesList == null || episodeIndex == -1) {
            return false;
        }
        GeneralListView.EpisodeAdapter.EpisodeHolder holder =
                (GeneralListView.EpisodeAdapter.EpisodeHolder) activity.floatEpisodesList.findViewHolderForLayoutPosition(episodeIndex);
        if (holder == null) {
            return false;
        }
        View rootView = holder.itemView;
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView;
            ImageView ivIcon = (ImageView) parent.getChildAt(1);
            if (ivIcon != null) {
                if (isSelected) {
                    ivIcon.setVisibility(View.VISIBLE);
                } else {
                    ivIcon.setVisibility(View.INVISIBLE);
                }
            }
            return true;
        }
        return false;
    }

    // 判断该集是否已播放过
    public static boolean isEpisodePlayed(BonatvVODDetailActivity activity, int episodeNo) {
        List<Integer> played = activity.playedEpisodes;
        if (played != null) {
            Iterator<Integer> iterator = played.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().intValue() == episodeNo) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * When the player is not ready, this retries through SEEK_TO every 500 ms until ready() is
     * true. For example, if the player becomes ready 1.2 s after the first attempt, the seek
     * happens on the attempt at 1.5 s. A successful seek saves the new position at once through
     * reportPlayProgress.
     */
    public final void seekTo(int pos) {
        if (player != null && player.ready()) {
            player.seek(pos);
            this.reportPlayProgress();
        } else {
            Message m = new Message();
            m.what = SEEK_TO;
            m.arg1 = pos;
            this.detailHandler.sendMessageDelayed(m, 500);
        }
    }

    /**
     * Removing the pending close first makes each call push the deadline out instead of adding
     * another close. For example, calls at 0 s and 3 s with 5000 ms hide the panel at 8 s.
     */
    public final void scheduleHideFloatPanel(int delay) {
        this.detailHandler.removeMessages(CLOSE_FLOAT_LIST);
        this.detailHandler.sendEmptyMessageDelayed(CLOSE_FLOAT_LIST, delay);
    }

    public final void loadEpisodes() {
        if (this.type == 1) {
            if(this.relatedBox!=null){
                this.relatedBox.setVisibility(View.VISIBLE);
            }
            // The related search uses the second entry of the navigation names as its category.
            final String[] navs = this.getResources().getStringArray(R.array.nav_list_item_name);
            this.category = navs[1];

            // searchVideos reads the field this.category. The argument only travels to the retry
            // in onError.
            loadRelatedVideos(null); // 加载相关影片列表

            float margin = this.getResources().getDimension(R.dimen.vod_detail_bootom_gv_vertical_margin);
            this.episodesGrid.setVerticalSpacing((int) margin);

        } else {
            if(this.relatedBox!=null){
                this.relatedBox.setVisibility(View.GONE);
            }

            float margin = this.getResources().getDimension(R.dimen.vod_detail_gvi_margin_top);
            this.episodesGrid.setVerticalSpacing((int) margin);

            if(this.vmsService == null) {
                return;
            }

            // The callback replaces vodList and restyles the grid for episodes, without a focus
            // drawable and at scale 1.0, unlike the related-video style.
            this.vmsService.listVideos(playlistId, "video", new VMSCoreService.IOnListVideosCallBack() {
                @Override
                public void onListVideo(final List<VodInfo> vodInfoList, VMSCoreService.Page page) {

                    if (episodesGrid != null && vodInfoList != null) {
                        vodList = vodInfoList ;
                        episodesGrid.setSelector(new StateListDrawable());
                        episodesGrid.setClipToPadding(false);
                        episodesGrid.setSelected(true);
                        episodesGrid.emptyMySelector();
                        episodesGrid.setMyScaleValues(1.0f, 1.0f);

                        float newPaddingNum = getResources().getDimension(R.dimen.vod_detail_content_desc_margin_top);
                        episodesGrid.setPadding(episodesGrid.getPaddingRight(), episodesGrid.getPaddingTop(),
                                (int) newPaddingNum, episodesGrid.getPaddingBottom());
                        LayoutParams lp = (LayoutParams) episodesGrid.getLayoutParams();
                        newPaddingNum = getResources().getDimension(R.dimen.vod_detail_listview_margin_right);
                        lp.setMargins(lp.leftMargin, lp.topMargin, (int) newPaddingNum, lp.bottomMargin);

                        episodesGrid.setDataAndView(new EpisodeGridAdapter(BonatvVODDetailActivity.this),
                                R.layout.vod_detail_gridview_item_layout);
                        episodesGrid.setOnItemClickListener(new EpisodeClickListener(BonatvVODDetailActivity.this));

                        // The starting position is the last entry for cid 8 and the first
                        // otherwise. A history entry overrides it with the position whose getNo
                        // equals the saved episode, or position 0 when none matches. For example,
                        // numbers [1, 2, 3] with saved episode 3 give index 2, and saved episode 9
                        // gives index 0.
                        if (vodList.size()>0) {
                            if (cid == 8){
                                currentEpisodeIndex = vodList.size() - 1;
                            } else{
                                currentEpisodeIndex = 0;
                            }
                            playRecord = playHistory.findHistory(playlistId);
                            VodInfo current;

                            if (playRecord != null) {

                                int episodeNo = playRecord.currentEpisode;
                                int w = 0;
                                for(int i=0;i<vodInfoList.size();i++){
                                    int vNo = vodInfoList.get(i).getNo();
                                    if(vNo==episodeNo) {
                                        w = i;
                                        break;
                                    }
                                }

                                currentEpisodeIndex = w;
                                //更新缩略图
                                playHistory.updateThumbnail(playlistId,
                                        playlistInfo.getAssets1(),
                                        new Date().getTime());
                                current = vodList.get(currentEpisodeIndex);
                            } else {
                                // 首次播放
                                VodInfo mvi = playlistInfo.toVodInfo();
                                current = vodList.get(currentEpisodeIndex);
                                mvi.setCurrentEpisode(current.getNo());
                                mvi.setPosition(0L);

                                playRecord = new HistoryDatabase.HistoryEntry();
                                playRecord.id = playlistId;
                                playRecord.currentEpisode = current.getNo();
                                playRecord.currentPosition = 0L;
                                playRecord.lastEpisode = mvi.getLastEpisode();
                                // 首次播放添加此次播放记录
                                playHistory.saveHistory(mvi);
                            }
                            //将播放过的集数保存到数据库中
                            boolean inserted = playHistory.addPlayedEpisode(playlistId, playRecord.currentEpisode);
                            if (playedEpisodes != null) {

                                playedEpisodes.add(playRecord.currentEpisode);
                            } else {
                                playedEpisodes = new ArrayList<Integer>() ;
                            }
                            if (!inserted) {
                                int failedEpisodeNo = playRecord.currentEpisode;
                            }
                            // 开始播放
                            startPlayback(current.getPlaypath(), current.getName());
                        }

                        episodesGrid.setSelection(currentEpisodeIndex);
                        detailHandler.postDelayed(new EpisodeFocusRunnable(BonatvVODDetailActivity.this), 100);

                        // 加载悬浮选集列表
                        if (floatEpisodesList != null && vodList != null) {
                            VodListListener episodeSource = new VodListListener(BonatvVODDetailActivity.this);
                            // The adapter is created only on the first successful load, so later
                            // loads reuse it. Both listeners are replaced on every load.
                            if (floatEpisodesList.adapter == null) {
                                floatEpisodesList.itemLayoutId = R.layout.vod_detail_float_episodes_item_layout;
                                floatEpisodesList.episodeSource = episodeSource;
                                floatEpisodesList.setAdapter(
                                        floatEpisodesList.adapter = floatEpisodesList.new EpisodeAdapter());
                            }
                            floatEpisodesList.setOnItemClickListener(new VodListScrollListener(BonatvVODDetailActivity.this));
                            floatEpisodesList.setOnTouchListener(new VodDetailTouchWakeListener(BonatvVODDetailActivity.this));
                        }
                    }
                }

                // Calls loadEpisodes again at once. There is no delay or retry count, so a service
                // that keeps failing keeps being asked.
                @Override
                public void onError(Error error) {
                    // retry
                    retryLoadEpisodes(BonatvVODDetailActivity.this);
                }
            }, null);
        }
    }

    /**
     * Returns true when day, in yyyy-MM-dd form, lies less than 7 whole days before startTime.
     * Parsing with a ParsePosition returns null instead of throwing, and an unparsable day keeps
     * dayDiff at 100, which gives false. The division truncates: 6.9 days gives 6, which is true,
     * and exactly 7 days gives false. A day after startTime gives a negative difference, which is
     * also true.
     */
    public static boolean isRecentDate(BonatvVODDetailActivity activity, String day) {
        if (day != null && day != "") {
            SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
             Date dd = dayFormat.parse(day, new ParsePosition(0));
            int dayDiff = 100;
            if (dd != null) {
                Date today;
                if (activity.startTime == 0l) {
                    today = new Date();
                } else {
                    today = new Date(activity.startTime);
                }
                long diff = (today.getTime() - dd.getTime()) / (1000 * 60 * 60 * 24);
                dayDiff = (int) diff;
            }

            return dayDiff < 7;
        }
        return false;
    }

    /**
     * These static wrappers let the anonymous callbacks call back into the activity for their
     * retries.
     */
    public static void retryLoadVideoInfo(BonatvVODDetailActivity activity, String linkId, String type) {
        activity.loadVideoInfo(linkId,type);
    }

    public static void retryLoadRelated(BonatvVODDetailActivity activity, String category) {
        activity.loadRelatedVideos(category);
    }

    public static void retryHideStopInfo(BonatvVODDetailActivity activity) {
        activity.hideStopInfo();
    }

    public static void retryLoadEpisodes(BonatvVODDetailActivity activity) {
        activity.loadEpisodes();
    }

    public final void loadRelatedVideos(final String category) {
        if (this.vmsService == null) {
            return;
        }
        // Results are sorted by "totalhot desc". On success, the grid switches to the
        // related-video style: the topic_focus drawable, scaling of 1.2 and 1.1, and no right
        // margin.
        this.vmsService.searchVideos(this.category, VMSCoreService.PRIORITY_TAG, "totalhot desc", new VMSCoreService.IOnListVideosCallBack() {
            @Override
            public void onListVideo(List<VodInfo> vodInfoList, VMSCoreService.Page page) {
                if (episodesGrid != null) {
                    episodesGrid.setClipToPadding(false);
                    episodesGrid.setSelected(true);
                    episodesGrid.setSelection(0);
                    episodesGrid.setSelector(android.R.color.transparent);
                    episodesGrid.setMySelector(R.drawable.topic_focus);
                    episodesGrid.setMyScaleValues(1.2f, 1.1f);
                    float paddingRight = getResources().getDimension(R.dimen.vod_detail_listview_padding_right);
                    episodesGrid.setPadding(episodesGrid.getPaddingRight(), episodesGrid.getPaddingTop(),
                            (int) paddingRight, episodesGrid.getPaddingBottom());

                    LayoutParams lp = (LayoutParams) episodesGrid.getLayoutParams();
                    lp.setMargins(lp.leftMargin, lp.topMargin, 0, lp.bottomMargin);


                    episodesGrid.setDataAndView(new VodInfoGridAdapter(BonatvVODDetailActivity.this, vodInfoList),
                            R.layout.detail_related_gridview_item_layout);

                    episodesGrid.setOnItemClickListener(new RelatedVideoClickListener(BonatvVODDetailActivity.this));
                    detailHandler.postDelayed(new VodFocusRunnable(BonatvVODDetailActivity.this), 100);
                }
            }

            @Override
            public void onError(Error error) {
                // Like the other onError handlers, this retries at once and has no retry limit.
                retryLoadRelated(BonatvVODDetailActivity.this, category);
            }
        },  new VMSCoreService.Page(Integer.valueOf(7)));
    }

    /**
     * Each null argument leaves that view's current text, so a later details answer only
     * overwrites the fields it carries.
     */
    public final void setDetailTexts(String name, String orign, String nav, String actor, String createdTime, String description) {
        if (titleView != null && name != null) {
            titleView.setText(name);
        }
        if(this.districtView != null && orign != null) {
            this.districtView.setText(orign);
        }

        if(this.categoryView != null && nav != null) {
            this.categoryView.setText(nav);
        }

        if(this.actorView != null && actor != null) {
            this.actorView.setText(actor);
        }

        if(this.createTimeView != null && createdTime != null) {
            this.createTimeView.setText(createdTime);
        }

        if(this.descriptionView != null && description != null) {
            this.descriptionView.setText(description);
        }



    }

    /**
     * Milliseconds since lastActionTime. If the clock went backwards, or the gap is over 30 days
     * (which includes lastActionTime 0), lastActionTime becomes now and the result is 0. The l
     * suffix on 1000 makes the product a long: 2592000 × 1000 = 2592000000 would overflow an int.
     * Example: last action 300000 ms ago gives 300000.
     */
    public final long elapsedSinceLastAction() {
        long now = new java.util.Date().getTime();
        if (now < this.lastActionTime) {
            this.lastActionTime = now;

            return 0;
        }
        if (now - this.lastActionTime > 30 * 24 * 60 * 60 * 1000l) {
            this.lastActionTime = now;
            return 0;
        }
        return now - this.lastActionTime;
    }

    /**
     * This is the idle limit, re-armed every minute through PLAY_OVER_TIME, even after playback
     * has been stopped, until onDestroy removes it. With maxPlaySeconds 14400, the stop notice
     * appears once idle time passes 14340 s, and playback stops after 14400 s.
     */
    public final void checkPlayTimeout() {
        if (elapsedSinceLastAction() / 1000 > this.maxPlaySeconds) {
            // 超过最长播放时间
            if (fullScreen) {
                this.switchFull(false);
            }
            if (player != null){
                player.stop();
            }
            // Besides stopping the player, this ends the session checks that onResume and
            // playEpisode started.
            if (vodSession != null) vodSession.stopChecks();

        } else if (elapsedSinceLastAction() / 1000 > this.maxPlaySeconds - 60) {
            this.stopInfoText.setVisibility(View.VISIBLE);
        }
        // check every minute
        this.detailHandler.sendEmptyMessageDelayed(PLAY_OVER_TIME, 60 * 1000);
    }

    /**
     * Zeroing lastActionTime means the next elapsedSinceLastAction call starts a fresh idle period
     * from that moment, and the stop notice is hidden meanwhile.
     */
    public final void hideStopInfo() {
        this.lastActionTime = 0;
        this.stopInfoText.setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // dispatchKeyEvent runs before onKeyDown, so every key press, including the ones onKeyDown
        // consumes or returns early on, resets the idle clock and hides the stop notice.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            hideStopInfo();
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // In full screen, the first back press closes a visible floating list and the next one
        // leaves full screen. Back never reaches the superclass while full screen.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && fullScreen) {
            if (floatEpisodesPanel.getVisibility() == View.VISIBLE) {
                floatEpisodesPanel.setVisibility(View.GONE);
                player.requestFocus();
            } else {
                switchFull(false);
            }
            return true;
        }

        if (fullScreen) {

            switch (keyCode) {

            // Up and down open the floating list only for playlists, focused on the current
            // episode, and restart its 5 s auto-hide.
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (this.type != 2) {
                    break;
                }
                this.floatEpisodesPanel.setVisibility(View.VISIBLE);
                if (this.currentEpisodeIndex != -1) {
                    this.floatEpisodesList.focusPosition(this.currentEpisodeIndex, true);
                }
                this.scheduleHideFloatPanel(5000);
                break;

            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER: {
                // The first press only shows the controller. A press while it is showing toggles
                // play and pause.
                if (player.showController()) {
                    this.togglePlayPause();
                } else {
                    player.showController(true);
                }
            }
                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN: {
                // While the player has focus, returning false lets the system handle volume.
                // Otherwise the key goes to the player.
                if (player.isFocused()) {
                    return false;
                }
                return player.onKeyDown(keyCode, event);
            }
            default: {
                // While the floating list is visible, keys get the normal handling and each one
                // extends the list's auto-hide. Otherwise they go to the controller.
                if (this.floatEpisodesPanel.getVisibility() == View.VISIBLE) {
                    super.onKeyDown(keyCode, event);
                    this.scheduleHideFloatPanel(5000);
                } else {
                    this.controller.onKeyDown(keyCode, event);
                }
            }
                break;
            }
        }

        // Reached by every key except back in full screen and the volume keys in full screen,
        // which return earlier.
        this.lastActionTime = new java.util.Date().getTime();
        event.getKeyCode();
        return super.onKeyDown(keyCode,event);
    }

    /**
     * Acts only when the player is visible and full screen. Pausing shows the controller, and
     * resuming hides it.
     */
    public final void togglePlayPause() {

        if (this.player.getVisibility() == View.VISIBLE) {
            if (this.fullScreen) {

                if (this.player.playing()) {
                    this.player.pause();
                    this.player.showController(true);
                } else {
                    this.player.resume();
                    this.player.showController(false);
                }
            }
        }
    }

    @Override
    public void onPause() {

        // Pauses playback and ends session checks and progress saves. onResume restarts all three.
        if (this.player != null && this.player.playing()) {
            this.player.pause();
        }

        if (vodSession != null) {
            vodSession.stopChecks();
        }

        super.onPause();
        this.detailHandler.removeMessages(SHOW_PROGRESS);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {

        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onStop() {
        // Stops the player and finishes the activity, so leaving the screen ends it instead of
        // keeping it in the background. Pending seek retries are dropped.
        super.onStop();

        if (player != null) {
            player.stop();
        }
        finish();
        this.detailHandler.removeMessages(SEEK_TO);
    }

    public final void loadVideoInfo(final String id, final String type) {
        if (id!=null && id!= "" && type !=null && type != "") {
            if(vmsService == null) {
                return;
            }
            // On success, the texts are refreshed from the service's answer. On error, the same
            // request is sent again at once.
            vmsService.getVideoInfo(id,type, new VMSCoreService.IOnGetVideoInfoCallBack(){
                @Override
                public void onSuccess(VodInfo vodInfo) {
                    if (vodInfo != null) {
                        setDetailTexts(vodInfo.getName(), vodInfo.getOrgin(), nav, vodInfo.getActor(),vodInfo.getCreatedTime(), vodInfo.getDescription());
                        vodInfo.setNav(nav);
                    }
                }

                @Override
                public void onError(Error error) {
                    new StringBuilder("getVideoInfo error").append( error.getCause()).toString()
                            ;
                    retryLoadVideoInfo(BonatvVODDetailActivity.this, id, type);

                }
            });
        }

    }





    /**
     * An empty or null config value keeps the host the service already has. A non-empty value also
     * replaces the host stored in the shared service. With no service, only a non-empty value sets
     * a host.
     */
    public final void setVodHosts(String vmsVodHost, String vmsVodRtmfp) {
        if (vmsVodHost != null && !vmsVodHost.isEmpty()) {
            vodHost = vmsVodHost;
            if (vmsService != null) vmsService.setVodHost(vmsVodHost);
        } else if (vmsService != null) {
            vodHost = vmsService.getVodhost();
        }
        if (vmsVodRtmfp != null && !vmsVodRtmfp.isEmpty()) {
            vodRtmfpHost = vmsVodRtmfp;
            if (vmsService != null) vmsService.setVodRtmfphost(vmsVodRtmfp);
        } else if (vmsService != null) {
            vodRtmfpHost = vmsService.getVodRtmfpHost();
        }
    }

    /**
     * Sets up the player's views and listeners, then plays playpath when it is non-null. A null
     * playpath leaves the player configured but idle. Hosts are reloaded from the stored account
     * first, so buildPlayParams uses the latest config.
     */
    public final void startPlayback(String playpath, final String title) {

        this.player.setVisibility(View.VISIBLE);

        // handle all
        this.player.handleKey = true;
        this.player.enableDebugKey(true);

        AccountInfo account = vodSession.loadAccountInfo();
        // update config
        if (account != null && account.findProductByCid() != null) {
            String vmsVodHost = account.productConfig.optString("vms_vod_host", "");
            String vmsVodRtmfp = account.productConfig.optString("vms_vod_rtmfp", "");
            setVodHosts(vmsVodHost, vmsVodRtmfp);
        }

        // 加载loading view
        final DisplayMetrics dm = this.getResources().getDisplayMetrics();
        // The loading view's frame animation is started here and handed to the player to show.
        ImageView loadingView = (ImageView) LayoutInflater.from(this).inflate(R.layout.loading, null);
        AnimationDrawable anim = (AnimationDrawable) loadingView.getDrawable();
        this.player.setLoadingView(loadingView, 0, 0);
        anim.start();

        // getDimension returns pixels, and the controller spans the full screen width.
        int sliderHeightInDP  = (int) this.getResources().getDimension(R.dimen.vod_detail_player_controller_height);

        this.player.setControllerView(this.controller, dm.widthPixels, sliderHeightInDP, 0, false);
        this.player.enableStatusText(false);

        this.controller.setAllowShowController(true);

        ImageView pausingView = new ImageView(this);
        pausingView.setImageResource(R.drawable.pausing);
        this.player.setPausingView(pausingView, 0, 0);

        // A click on the inline player enters full screen. In full screen, clicks behave like the
        // center key: they show the controller first, then toggle play and pause.
        this.player.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                {
                    if (!fullScreen) {
                        switchFull(true);
                    } else {
                        if (player.showController()) {
                            togglePlayPause();
                        } else {
                            player.showController(true);
                        }
                    }
                }
            }
        });

        // A playback error only shows a toast. Nothing is retried.
        this.player.setOnPlayError(new PlayErrorListener() {
            @Override
            public void onPlayError(Exception err, String msg) {
                application.showToastResource(R.string.vod_detail_play_video_error_text, true);

            }
        });
        this.player.setOnCompletionListener(new CompletionListener() {
            @Override
            public void onCompletion() {
                // For a playlist, completion moves to the previous position in vodList until
                // position 0. After position 0, or for a single video, it leaves full screen. For
                // example, starting at index 4 of 5 (cid 8) plays 3, 2, 1 and 0 in turn.
                if ((type) != 1 &&
                        currentEpisodeIndex != 0) {
                    setEpisodeSelected(BonatvVODDetailActivity.this, currentEpisodeIndex,false);
                    if (fullScreen) {
                        BonatvVODDetailActivity.setFloatEpisodeSelected(BonatvVODDetailActivity.this, currentEpisodeIndex, false);
                    }

                    VodInfo mvi = null;
                    currentEpisodeIndex--;
                    // The bounds check leaves mvi null when the new index falls outside vodList.
                    // The marks below are still applied to that index.
                    if (currentEpisodeIndex>=0 && vodList.size() > currentEpisodeIndex) {

                        if (playRecord != null) {
                            playRecord.currentPosition = 0L;
                        }
                        VodInfo vi = vodList.get(currentEpisodeIndex);
                        mvi = vi;
                        playEpisode(buildPlayParams(vi.getPlaypath(), vi.getName()));

                        // The returned false only builds a message string. Playback continues
                        // either way.
                        if (!playHistory.addPlayedEpisode(playlistId, vi.getNo())) {
                            new StringBuilder("OnCompletionListener insert played episode failed playlist id:").append(playlistId).append(",episode no:")
                                    .append(vi.getNo()).toString()
                                    ;
                        }
                    }
                    View episodeView = episodesGrid.getViewByPosition(currentEpisodeIndex);
                    if (mvi != null) {
                        playedEpisodes.add(mvi.getNo());
                    }
                    if (episodeView != null) {
                        episodeView.setBackgroundResource(R.drawable.vod_detail_episodes_item_played_bg);
                    }
                    BonatvVODDetailActivity.setEpisodeSelected(BonatvVODDetailActivity.this, currentEpisodeIndex, true);
                    if (fullScreen) {
                        setFloatEpisodeSelected(BonatvVODDetailActivity.this, currentEpisodeIndex, true);
                    }

                    int episodeIndex = currentEpisodeIndex;
                    //实时更新数据库中的播放进度
                    if (playHistory != null) {
                        if (mvi != null) {
                            playRecord.currentEpisode = mvi.getNo();
                        }
                        // Saves the new episode with position 0, so a later resume starts it from
                        // the beginning.
                        playHistory.updateProgress(playlistId
                                , playRecord.lastEpisode
                                , playRecord.currentEpisode
                                , 0L);
                    }


                } else {
                    switchFull(false);
                }

            }
        });

        if (playpath != null) {
            playEpisode(buildPlayParams(playpath, title));
        }

    }

    /**
     * A trial account gets the license dialog and nothing is played. Otherwise, the player is
     * stopped and cleared, session checks start, P2P and RTMFP options go to the download service,
     * the file is added and played, and a saved position is sought.
     */
    public final void playEpisode(PlayParams params) {

        if(this.player.isExpensiveNetwork()) {
            Toast.makeText(this, R.string.using_expensive_network, Toast.LENGTH_SHORT).show();
        }

        final String url = params.url;
        boolean quick = params.allowP2P;
        final String rtmfpAddr = params.rtmfpHost;

        // 播放之前判断测试是否到期
        AccountInfo account = null;
        boolean trial = false;
        if (vodSession != null) {
            account = vodSession.loadAccountInfo();
            if (account != null) {
                try {
                    // A missing or non-boolean "trial" value leaves trial false, because
                    // getBoolean's exception is caught.
                    if (account.productConfig != null && account.productConfig.has("trial")) {
                        trial = account.productConfig.getBoolean("trial");
                    }
                } catch (Exception e2) {
                    e2.toString();
                }
            }
        }
        if (trial) {
            showLicenseMessage(R.string.vod_detail_play_no_license_text);
            this.player.setBackgroundResource(R.drawable.player_bg);

        } else {
            // 执行播放
            this.player.stop();
            this.player.clear();
            this.player.traditionalMode = outerMode;
            this.player.enableDebugKey(true);
            //设置视频比例
            this.player.setDisplayAspectRatio(-1d);
            if (vodSession != null) {
                vodSession.startChecks(firstLoad);
            }
            firstLoad = false;

            String supportedVideoCodecs = "";
            try {
                // If listing decoders throws, the empty string keeps the options JSON well formed.
                supportedVideoCodecs = P2PMediaPlayer.listVideoDecoders(true);
            } catch (Throwable e) {
                // 获取失败时不传解码器列表
            }

            // 打印影片解码信息
            P2PManager.VideoInfo mediaInfo = this.player.getCurrentFileInfo();
            if (mediaInfo != null) {
                StreamLogger.logFileInfo(mediaInfo);
            }

            // Builds a JSON object with a 45000 buffer_length, the referer resource and the
            // decoder list, for example {"buffer_length": 45000, "referer": "R", "video_codecs":
            // "C"}.
            String playerOptions = new StringBuilder("{\"buffer_length\": 45000, \"referer\": \"").append(this.getResources().getString(R.string.referer)).append("\", \"video_codecs\": \"").append(supportedVideoCodecs)
                            .append("\"}").toString();

            P2PManager manager = application.userSession;
            if (manager != null) {
                DownloadService downloadService = manager.service;
                if (downloadService != null) {
                    try {
                        // buildPlayParams always sets allowP2P to false.
                        downloadService.setAllowP2P(quick);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                SharedPreferences prefs = application.prefs;
                boolean rtmfpOn = true;
                if (prefs != null) {
                    // RTMFP fetching stays on unless the "rtmfp_on" preference says otherwise.
                    rtmfpOn = prefs.getBoolean("rtmfp_on", true);
                }
                DownloadService rtmfpService = application.userSession.service;
                if (rtmfpService != null) {
                    try {
                        rtmfpService.setAllowRtmfpGet(rtmfpOn);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }

            // The player receives the play URL and the RTMFP host together with the options
            // string.
            this.player.addFile(url, rtmfpAddr, playerOptions
                    , 0
                    , -1
                    , -1
                    , 0);

            this.player.resume();

            controller.setTitle(params.title);



            // seek previous
            if (playRecord != null) {
                if (playRecord.id.equals(this.playlistId)) {
                    if (playRecord.currentPosition != 0) {
                        seekTo((int) playRecord.currentPosition);
                    }

                } else if (playRecord.id.equals(vodLinkId)) {
                    if (playRecord.currentPosition != 0) {
                        seekTo((int) playRecord.currentPosition);
                    }

                }
            } else {
                // 记录历史
                this.detailHandler.removeMessages(BonatvVODDetailActivity.SHOW_PROGRESS);
                this.detailHandler.sendEmptyMessageDelayed(BonatvVODDetailActivity.SHOW_PROGRESS, 3000);
            }
        }

    }

    public final PlayParams buildPlayParams(String playpath, String title) {

        // Concatenates without a separator: vodHost "H/" and playpath "p1" give
        // "H/p1.json?type=vod".
        String url = vodHost + playpath + ".json?type=vod";

        PlayParams pp = new PlayParams();
        pp.title = title;
        pp.url = url;
        pp.allowP2P = false;
        pp.rtmfpHost = vodRtmfpHost;

        return pp;
    }

    public final void showLicenseMessage(int text) {
        if (dialog == null) {
            return;
        }
        TextView tv = (TextView) ((ViewGroup) dialog.contentView).findViewById(R.id.dialog_msg_text);
        tv.setText(text);
        // 根据文字宽度和边距确定对话框宽度
        String msg = getResources().getString(text);
        // The dialog is three left margins wider than the text. For example, a margin of 20 px and
        // a text width of 300 px give 360.
        float msgWidth = AppUtils.measureTextWidth(tv, msg);
        float dialogMsgWidth = getResources().getDimension(R.dimen.dialog_tv_margin_left) * 3 + msgWidth;
        int dialogWidth = (int) dialogMsgWidth;
        if (dialogWidth > 0) {
            dialog.showWithWidth(dialogWidth);
        }
    }

    // 播放过程中实时汇报播放进度
    public final void reportPlayProgress() {
        P2PSPlayer p = player;
        // While the player is not ready, this checks again every second instead of every 3 s.
        if (p == null || !p.ready()) {
            // 播放器未就绪，稍后重试
            this.detailHandler.sendEmptyMessageDelayed(BonatvVODDetailActivity.SHOW_PROGRESS, 1000);
            return;
        }

        long millis = p.currentPosition();
        // A single video saves its position under vodLinkId with both episode values 0, and only
        // once the position is above 0. A playlist saves every time, with the record's episode
        // values.
        if(type == 1){
            playRecord.currentPosition = millis;

            int currentEpisode = 0;
            if(millis>0){
                playHistory.updateProgress(vodLinkId
                        ,0
                        ,currentEpisode
                        ,millis);
            }


        }else {
            playRecord.currentPosition = millis;
            playHistory.updateProgress(playlistId
                    ,playRecord.lastEpisode
                    ,playRecord.currentEpisode
                    ,millis);
        }
        // Repeats every 3 s until onPause or onResume removes SHOW_PROGRESS.
        this.detailHandler.sendEmptyMessageDelayed(SHOW_PROGRESS, 3000);
    }


}
