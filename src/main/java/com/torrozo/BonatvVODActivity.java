/*
 * Builds the video-on-demand home screen: a looping navigation list built from resource arrays, an
 * ad image, a badge showing days left on the license, and shortcuts to the user center and history
 * screens. onCreate branches on the application's auth state. Only the NORMAL state with a
 * complete account reads the product config keys, sets up the shared VMS service and requests the
 * first page of hot-channel videos; every other state hands off to login. attachListeners puts
 * license-change, time-change and ownership callbacks on the shared LicenseManager, onPause clears
 * them and onResume puts them back. daysUntil and showExpirationPrompt turn the product's expire
 * time in seconds into whole days for the badge and for a dialog shown at most once a day or once
 * within 30 days.
 */
package com.torrozo;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.dialog.ContentDialog;
import app.dialog.CustomListAdapter;
import app.activity.ActivityTracker;
import app.license.LicenseManager;

import b00li.vms.VMSCoreService;
import b00li.vms.listPlaylist.PlaylistInfo;
import b00li.vms.listVideo.VodInfo;
import b00li.widget.CustomGridView;
import b00li.widget.CustomListView;
import b00li.widget.MarqueenMessge;

import app.vod.ui.DismissClickListener;
import app.vod.ui.MarqueeActivity;
import app.vod.ui.NavItemClickListener;
import app.vod.ui.NavListAdapter;
import app.vod.ui.NavSelectListener;
import app.vod.ui.PromoState;
import app.vod.ui.VodListCallback;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.torrozo.user.LoginActivity;
import com.torrozo.user.UserCenterActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BonatvVODActivity extends MarqueeActivity {

    public CustomGridView vodGrid;
    public CustomListView navList;
    public ImageView adImage;

    /**
     * Application object that supplies the VMS service, the auth state, the preferences and the
     * helpers that start other screens.
     */
    public BonatvApplication app4;
    public boolean enabled = true;
    /**
     * One entry per navigation row, built once in onCreate.
     */
    public ArrayList<NavItem> navItems;
    public VMSCoreService vmsService;
    public List<VodInfo> vodList;
    public int selectedIndex = -1;
    public ContentDialog msgDialog;
    public Button licboxButton;
    public RelativeLayout userInfoLayout, licboxLayout, historyLayout;
    public LicenseManager sessionManager;
    /**
     * Channel id passed to listVideos. It stays "all" unless the product config has a non-empty
     * vms_hot_cid.
     */
    public String hotChannelId = "all";
    /**
     * Server time in milliseconds, set by onTimeChanged. While it is 0, daysUntil counts from the
     * device clock.
     */
    public long baseTimeMillis = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        ActivityTracker.add(this);
        setContentView(R.layout.activity_bonatv_vod);
        app4 = (BonatvApplication) getApplication();
        
        this.adImage = (ImageView) findViewById(R.id.ad_iv_image);

        this.licboxLayout = (RelativeLayout)findViewById(R.id.rl_licbox);
        this.licboxButton = (Button)findViewById(R.id.tb_licbox);

        this.userInfoLayout = (RelativeLayout)findViewById(R.id.rl_right_userinfo);
        this.userInfoLayout = (RelativeLayout)findViewById(R.id.rl_user_info);
        this.historyLayout = (RelativeLayout)findViewById(R.id.rl_history);

        // These five resource arrays are parallel: entry i of each describes row i.
        String[] listArr = getResources().getStringArray(R.array.nav_list_item_name);
        String[] classArr = getResources().getStringArray(R.array.nav_list_item_class);
        int[] iconsArr = obtainResourceIds(R.array.nav_list_item_icons);
        int[] focusIconsArr = obtainResourceIds(R.array.nav_list_item_icons_focus);
        int[] idsArr = getResources().getIntArray(R.array.nav_list_item_id);
        // The row count starts at the number of names and is cut to the icon and id counts. For
        // example, 6 names, 5 icons and 6 ids give 5 rows.
        int count = (listArr == null) ? 0 : listArr.length;
        if (iconsArr.length < count) {
            count = iconsArr.length;
        }
        if (idsArr != null && idsArr.length < count) {
            count = idsArr.length;
        }
        ArrayList<NavItem> list = new ArrayList<NavItem>();
        for (int i = 0; i < count; ++i) {
            // The numeric id is stored as a string. The index i is passed in as well.
            list.add(new NavItem(String.valueOf(idsArr[i]), listArr[i], i, iconsArr[i], focusIconsArr[i], classArr[i]));
        }
        navItems = list;

        this.navList = (CustomListView) findViewById(R.id.lv_nav);
        this.navList.setDivider(null);
        this.navList.setLoop(true);
        this.navList.focusOnTouch = true;
        this.navList.setChoiceMode(CustomListView.CHOICE_MODE_SINGLE);
        this.navList.setFocusableInTouchMode(true);
        // Rows come from NavListAdapter through dataSource, while CustomListAdapter wraps the list
        // view itself. Selection and click events go to listeners that hold this activity.
        this.navList.dataSource = new NavListAdapter(this);
        this.navList.pendingSelection = R.layout.nav_item_layout;
        this.navList.setAdapter(new CustomListAdapter(this.navList));
        this.navList.setOnItemSelectedListener(new NavSelectListener(this));
        this.navList.setOnItemClickListener(new NavItemClickListener(this));

        // The LicenseManager comes from the application, so its listeners are shared with whatever
        // else uses it.
        this.sessionManager = ((BonatvApplication)getApplication()).authManager;
        BonatvApplication.AuthState authState = app4.getAuthState();
        // The normal path needs an account with a cid, cid tokens and a product matching that cid.
        // Without all of them, login is started and this activity is not finished here.
        if (authState == BonatvApplication.AuthState.NORMAL) {
            LicenseManager.AccountInfo ai = sessionManager.loadAccountInfo();
            if (ai != null && ai.hasCid() && ai.hasCidTokens() && ai.findProductByCid() != null) {
                final LicenseManager.ProductInfo pinfo = ai.findProductByCid();
                // Each missing config key reads as an empty string.
                String vms_host = ai.productConfig.optString("vms_host", "");
                String vms_rtmfp = ai.productConfig.optString("vms_rtmfp_host", "");
                String vms_uid = ai.productConfig.optString("vms_uid", "");
                String channel_cid = ai.productConfig.optString("vms_live_cid", "");
                String vod_uid = ai.productConfig.optString("vms_vod_uid", "");
                String vod_host = ai.productConfig.optString("vms_vod_host", "");
                String vod_rtmfp = ai.productConfig.optString("vms_vod_rtmfp", "");
                String referer = ai.productConfig.optString("vms_referer", "");
                String hot_cid = ai.productConfig.optString("vms_hot_cid", "");
                String ad_asset = ai.productConfig.optString("vms_ad_asset", "");
                String marqueeMessageStr = ai.productConfig.optString("vms_marquee_text", "");

                if (!"".equals(hot_cid)) {
                    hotChannelId = hot_cid;
                }

                // The service is stored, its marquee text set and the first video page requested
                // only if initVmsService returns true. Results arrive through VodListCallback.
                if (app4.initVmsService(vms_uid, vms_host, referer, vms_rtmfp, vod_uid, vod_host, vod_rtmfp)){
                    this.vmsService = app4.vmsService;
                    this.vmsService.setMarqueeMsg(marqueeMessageStr);
                    this.vmsService.listVideos(hotChannelId, "all", new VodListCallback(this), new VMSCoreService.Page(6, 1));
                }

                // An empty asset skips the ad. loadAdImage also returns early when vmsService is
                // null, which is the case when setup failed above.
                if (!"".equals(ad_asset)){
                    loadAdImage(ad_asset);
                }

                // Listeners go on before the badge is filled, so later time or account updates can
                // refresh it.
                this.attachListeners();
                if (this.licboxButton != null && pinfo != null) {
                    // expire is in seconds. The 1000L multiplier keeps the product in long; for
                    // example, 1000000000 seconds times 1000 is far beyond the int range.
                    Date date = new Date(pinfo.expire*1000L);
                    int day = this.daysUntil(date);
                    this.licboxButton.setText(String.valueOf(day));
                    // Any value of 7 or less, including a negative count after expiry, turns the
                    // badge red.
                    if (day <= 7) {
                        this.licboxButton.setTextColor(getResources().getColor(R.color.red));
                    }
                    this.showExpirationPrompt();
                }
            } else {
                app4.startLoginActivity(sessionManager.getCid());
            }
        } else if (authState == BonatvApplication.AuthState.EXPIRE) {
            LicenseManager.AccountInfo ai = sessionManager.loadAccountInfo();
            String cid = ai.cid;
            if(null == cid){
                cid = sessionManager.getCid();
            }
            app4.startLoginActivity(cid);
            finish();
        } else {
            String cid = sessionManager.getCid();
            app4.startLoginActivity(cid);
            finish();
        }

        // A single message dialog is shared by its OK button, its cancel listener and the
        // ownership listener.
        msgDialog = new ContentDialog(this, R.layout.msg_dialog, false);
        msgDialog.dimDisabled = true;
        userInfoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app4.startActivityWithExtras(UserCenterActivity.class, null);
            }
        });

        // Focus is shown by scaling the layout to 110% and restored to 100% on focus loss.
        userInfoLayout.setOnFocusChangeListener( new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus){
                if (hasFocus) {
                    userInfoLayout.setScaleX(1.1f);
                    userInfoLayout.setScaleY(1.1f);
                } else {
                    userInfoLayout.setScaleX(1.0f);
                    userInfoLayout.setScaleY(1.0f);
                }
            }
        });

        licboxLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app4.startActivityWithExtras(UserCenterActivity.class, null);
            }
        });

        licboxLayout.setOnFocusChangeListener( new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus){
                if (hasFocus) {
                    licboxLayout.setScaleX(1.1f);
                    licboxLayout.setScaleY(1.1f);
                } else {
                    licboxLayout.setScaleX(1.0f);
                    licboxLayout.setScaleY(1.0f);
                }
            }
        });

        historyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app4.startActivityWithExtras(BonatvVODHistoryActivity.class, null);
            }
        });

        historyLayout.setOnFocusChangeListener( new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus){
                if (hasFocus) {
                    // The history tile grows less in width (105%) than in height (110%).
                    historyLayout.setScaleX(1.05f);
                    historyLayout.setScaleY(1.1f);
                } else {
                    historyLayout.setScaleX(1.0f);
                    historyLayout.setScaleY(1.0f);
                }
            }
        });

        // The OK button is looked up in the dialog's own content view, not in the activity layout.
        ViewGroup view = (ViewGroup) msgDialog.contentView;
        Button confirmBtn = (Button) view.findViewById(R.id.buttonOK);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (msgDialog != null) {
                    msgDialog.hideDialog();
                }
            }
        });
        //放棄特定情況下的對話框 當對話框被取消的時候調用Listener
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener(){
            @Override
            public void onCancel(DialogInterface dialog){
                if (msgDialog != null) {
                    msgDialog.hideDialog();
                }
            }
        };

        msgDialog.cancelListener = cancelListener;

        try {
            PackageInfo sign = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            sign.signatures[0].hashCode();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // marqueeView is a field inherited from MarqueeActivity.
        marqueeView = (MarqueenMessge) findViewById(R.id.mm_vod_message);
    }

    @Override
    public void onPause() {
        // Both callbacks are removed so the shared LicenseManager holds none of this activity's
        // listeners while it is paused; onResume puts them back through attachListeners.
        if (sessionManager != null) {
            sessionManager.changeListener = null;
            sessionManager.ownershipListener = null;
        }
        super.onPause();
    }
    
    /**
     * Reads a typed array of resource references into plain ids. Any entry that is not a resource
     * becomes 0. recycle must come after all reads.
     */
    public final int[] obtainResourceIds(final int id) {
        final TypedArray iconArr = getResources().obtainTypedArray(id);
        final int count = iconArr.length();
        final int[] iconIds = new int[count];
        for (int i = 0; i < count; ++i) {
            final int resId = iconArr.getResourceId(i, 0);
            iconIds[i] = resId;
        }
        iconArr.recycle();
        return iconIds;
    }

    /**
     * Each listener is set only when its slot is empty. Calling this twice, as onCreate and
     * onResume do, keeps the first listener, and a listener already set elsewhere is also kept.
     */
    public final void attachListeners() {
        if (this.sessionManager == null) {
            return;
        }
        if (this.sessionManager.changeListener == null) {
            this.sessionManager.changeListener = new LicenseManager.LicenseChangeListener() {
                @Override
                public void onAccountChanged() {
                    // If no account can be loaded, a toast is shown and LoginActivity is started.
                    // If the account has no product for its cid, nothing changes. Otherwise the
                    // config is read again as in onCreate.
                    final LicenseManager.AccountInfo ai = sessionManager.loadAccountInfo();
                    if (ai == null) {
                        app4.showToastResource(R.string.user_mod_status_check_notfoud_msg, true);
                        app4.startActivityWithExtras(LoginActivity.class, null);
                        return;
                    }
                    final LicenseManager.ProductInfo pinfo = ai.findProductByCid();
                    if (pinfo == null) {
                        return;
                    }

                    String vms_host = ai.productConfig.optString("vms_host", "");
                    String vms_rtmfp = ai.productConfig.optString("vms_rtmfp_host", "");
                    String vms_uid = ai.productConfig.optString("vms_uid", "");
                    String channel_cid = ai.productConfig.optString("vms_live_cid", "");
                    String vod_uid = ai.productConfig.optString("vms_vod_uid", "");
                    String vod_host = ai.productConfig.optString("vms_vod_host", "");
                    String vod_rtmfp = ai.productConfig.optString("vms_vod_rtmfp", "");
                    String referer = ai.productConfig.optString("vms_referer", "");
                    String hot_cid = ai.productConfig.optString("vms_hot_cid", "");
                    String ad_asset = ai.productConfig.optString("vms_ad_asset", "");
                    String marqueeMessageStr = ai.productConfig.optString("vms_marquee_text", "");

                    if (!"".equals(hot_cid)) {
                        hotChannelId = hot_cid;
                    }

                    // As in onCreate, the service is taken and its marquee set only when
                    // initVmsService succeeds.
                    if (app4.initVmsService(vms_uid, vms_host, referer, vms_rtmfp, vod_uid, vod_host, vod_rtmfp)) {
                        vmsService = app4.vmsService;
                        vmsService.setMarqueeMsg(marqueeMessageStr);
                    }

                    // The ad is reloaded with the new asset only when the new config names one.
                    if (!"".equals(ad_asset)) loadAdImage(ad_asset);
                }
                @Override
                public void onTimeChanged(long timestamp) {
                    if (timestamp > 0 && timestamp != 0) {
                        baseTimeMillis = timestamp*1000L;
                        if (sessionManager == null) {
                            return;
                        }
                        if (sessionManager.loadAccountInfo() == null) {
                            return;
                        }
                        // day stays 0 when no product matches, so the badge shows 0 and turns red.
                        int day = 0;
                        LicenseManager.ProductInfo pinfo = sessionManager.loadAccountInfo().findProductByCid();
                        if (pinfo != null) {
                            Date date = new Date(pinfo.expire*1000L);
                            day = daysUntil(date);
                        }
                        licboxButton.setText(String.valueOf(day));
                        if (day <= 7) {
                            licboxButton.setTextColor(getResources().getColor(R.color.red));
                        }
                        // The expiration prompt is re-evaluated with the new time.
                        showExpirationPrompt();
                    }
                }
            };
        }
        if (this.sessionManager.ownershipListener == null) {
            this.sessionManager.ownershipListener = new LicenseManager.OwnershipListener() {
                @Override
                public void onOwnershipChanged(boolean isOwner) {
                    // Only a true isOwner shows the one-play-session message. False does nothing.
                    if (isOwner && msgDialog != null) {
                        TextView msg = (TextView) ((ViewGroup) msgDialog.contentView).findViewById(R.id.dialog_msg_text);
                        msg.setText(R.string.msg_one_play_session);
                        msgDialog.requestShow();
                    }
                }
            };
        }
    }

    /**
     * Plain data holder for one navigation row, with normal and focused icon resource ids and a
     * class name taken from resources.
     */
    public static class NavItem {
        public String id;
        public String name;
        public int iconRes;
        public String className;
        public int focusIconRes;

        public NavItem() {

        }

        public NavItem(String id, String name, int id_idx, int iconRes, int focusIconRes, String className) {
            super();
            this.id = id;
            this.name = name;
            this.iconRes = iconRes;
            this.className = className;
            this.focusIconRes = focusIconRes;
        }

    }

    /**
     * Divides the millisecond difference by one day, and integer division truncates toward zero.
     * For example, 36 hours ahead gives 1, 12 hours past gives 0 and 36 hours past gives -1.
     */
    public int daysUntil(Date date) {
        Date now = (baseTimeMillis == 0) ? new Date() : new Date(baseTimeMillis);
        long days = (date.getTime() - now.getTime()) / (1000 * 60 * 60 * 24);
        return (int) days;
    }

    // Prompts at most once a day in the last 7 days before expiry, and once within 30 days.
    public final void showExpirationPrompt() {
        // A new PromoState is built on every call. The last-show time, the 30-day flag, the
        // dismissed flag and both dialog slots read below all come from it.
        PromoState state = new PromoState(this, sessionManager, app4);
        LicenseManager manager = state.callback;
        int days = 0;
        if (manager != null && manager.loadAccountInfo() != null) {
            Date expire = new Date(state.callback.loadAccountInfo().findProductByCid().expire * 1000L);
            // serverClock time is used when non-zero, otherwise the device clock.
            Date now = state.callback.serverClock.getTime2() == 0L
                    ? new Date() : new Date(state.callback.serverClock.getTime2());
            state.callback.serverClock.getTime2();
            // 86400000 ms is one day, truncated the same way as in daysUntil.
            int remaining = (int) ((expire.getTime() - now.getTime()) / 86400000L);
            // Any value of 7 or less counts here, including negative values after expiry.
            if (remaining <= 7) {
                long nowMillis = new Date().getTime();
                long lastShow = state.sevenDayLastShowTime;
                // A sevenDayLastShowTime of 0 means never shown. Otherwise at least 24 hours must have
                // passed, e.g. last shown at 09:00 means no prompt again before 09:00 the next
                // day.
                if (lastShow == 0L || nowMillis - lastShow >= 86400000L) {
                    BonatvApplication app = state.app;
                    if (app.prefs != null) {
                        SharedPreferences.Editor editor = app.prefsEditor;
                        if (editor != null) {
                            // The show time is written before the dialog is requested. commit
                            // writes the preferences synchronously.
                            editor.putLong("share_preference_7_day_last_show_time", nowMillis);
                            app.prefsEditor.commit();
                        }
                    }
                    days = remaining;
                }
            } else if (remaining < 30 && !state.thirtyDayShown) {
                state.thirtyDayShown = true;
                state.app.putBooleanPref("share_preference_30_day_showed", true);
                days = remaining;
            }
        }
        // Zero means nothing is due. It also covers a remaining count of exactly 0; for example,
        // 20 hours left truncates to 0 and no dialog appears.
        if (days != 0) {
            ContentDialog dialog;
            // dismissed suppresses the prompt entirely, even when days is due.
            if (state.dismissed) {
                dialog = null;
            } else {
                dialog = state.primaryDialog;
                // The dialog is created only when PromoState holds none. Its day count is written
                // once at creation, in the 7-day color when 7 or less.
                if (dialog == null) {
                    ContentDialog created = new ContentDialog(state.context, R.layout.expiration_prompt_dialog, true);
                    state.primaryDialog = created;
                    created.dimDisabled = true;
                    ViewGroup content = (ViewGroup) created.contentView;
                    ((Button) content.findViewById(R.id.btn_confirm)).setOnClickListener(new DismissClickListener(state));
                    TextView daysView = (TextView) content.findViewById(R.id.tv_days);
                    if (daysView != null) {
                        daysView.setText(String.valueOf(days));
                        if (days <= 7) {
                            daysView.setTextColor(state.context.getResources().getColor(R.color.dialog_prompt_tv_7_day_text_color));
                        }
                    }
                    dialog = state.primaryDialog;
                }
            }
            if (dialog != null) {
                // Any dialog previously recorded as shown is hidden before the new one takes its
                // place, so only the new one is requested.
                ContentDialog shown = state.secondaryDialog;
                if (shown != null) {
                    shown.hideDialog();
                }
                state.secondaryDialog = dialog;
                dialog.requestShow();
            }
        }
    }

    /**
     * Copies only the id, link id, name and description into a new PlaylistInfo. Its other fields
     * keep their defaults.
     */
    public static PlaylistInfo toPlaylistInfo(BonatvVODActivity mainActivity, VodInfo vodInfo) {
        final PlaylistInfo playlist = new PlaylistInfo();
        playlist.setId(vodInfo.getId());
        playlist.setLinkId(vodInfo.getLinkId());
        playlist.setName(vodInfo.getName());
        playlist.setDescription(vodInfo.getDescription());
        return playlist;
    }

    /**
     * Asks the VMS service for the thumbnail URL of the asset and lets ImageLoader fill adImage.
     * The bundled ad_image drawable is shown for an empty URL or a failed load, and results are
     * cached in memory and on disk.
     */
    public final void loadAdImage(final String asset){
        if (this.vmsService == null) return;

        if(this.adImage == null) return;

        String url = this.vmsService.getPlayListThumbnail( asset );
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ad_image)
                .showImageOnFail(R.drawable.ad_image)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();

        ImageLoader.getInstance().displayImage(url, this.adImage,options);
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back ends the whole process through System.exit(0), so super.onKeyDown is never reached
        // for that key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            System.exit(0);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        // Restores the callbacks that onPause removed, before the framework's resume runs.
        this.attachListeners();
        super.onResume();
    }
}
