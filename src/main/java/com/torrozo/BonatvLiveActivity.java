/*
 * Plays live TV in a P2PSPlayer that sits on top of a local HTML page, and keeps the two in sync.
 * The page calls the @JavascriptInterface methods on its own bridge thread. Most of those methods
 * post a Runnable or send a message to mMessageHandler, so views and the player are changed on the
 * thread that created the activity. MSG_PLAY checks the application's auth state, lays out the
 * player, builds a JSON config and hands the stream URL to the player. In the other direction, the
 * activity pushes account data, server time and key events into the page through execWebScript.
 * initSession has to run before syncUserInfo can send anything, and the page only acts on that
 * data once webUIOK has set pageReady.
 */
package com.torrozo;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.dialog.ContentDialog;
import app.dialog.CustomListAdapter;

import app.activity.ActivityTracker;

import app.license.LicenseManager;

import app.media.P2PMediaPlayer;
import app.media.P2PManager;

import app.vod.ui.ChannelClickListener;
import app.vod.ui.ChannelListAdapter;
import app.vod.ui.LiveClickListener;
import app.vod.ui.LiveFocusChangeListener;
import app.vod.ui.LiveFocusLogger;
import app.vod.ui.LiveGestureTouchListener;
import app.vod.ui.LiveOverlayTouchListener;
import app.vod.ui.LivePlayEndListener;
import app.vod.ui.LivePlayErrorListener;
import app.vod.ui.LivePlaybackCallback;
import app.vod.ui.LiveSwipeListener;
import app.vod.ui.MarqueeActivity;
import app.vod.ui.SessionConflictListener;
import app.vod.ui.SwipeGestureListener;

import b00li.widget.AppWebView;
import b00li.widget.CustomListView;
import b00li.widget.MarqueenMessge;
import b00li.widget.MarqueenTextView;

import app.text.format.util.FileNames;
import app.logging.StreamLogger;

import welbetor.P2PSPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Live TV playback activity with an embedded web view UI.
 * Provides full-screen and windowed playback modes, a channel list,
 * swipe gesture controls and a periodic server-time sync.
 */
public class BonatvLiveActivity extends MarqueeActivity {
    // ── Message IDs ──
    private static final int MSG_PLAY        = 1001;
    private static final int MSG_FULL_SCREEN = 1002;
    private static final int MSG_STOP        = 1003;
    private static final int MSG_HIDE_NUM    = 1004;
    private static final int MSG_SERVER_SYNC = 1005;
    /**
     * Once this message is sent, its handler case sends it again every 3 seconds, so the loop only
     * stops when onDestroy clears the handler.
     */
    private static final int MSG_POST_FOCUS  = 10023;

    // ── Timer intervals ──
    private static final long KEEP_ALIVE_INTERVAL = 20000000000L;

    // ── Windowed player geometry (1280x720 reference) ──
    private static final float PLAYER_COORD_WIDTH  = 538f;
    /**
     * The windowed player box is given on a 1280x720 design grid and scaled to pixels in
     * layoutPlayer. For example, a 1920-pixel-wide view gives scale 1.5 and a box 807x449 at (579,
     * 54).
     */
    private static final float PLAYER_COORD_HEIGHT = 299f;
    private static final float PLAYER_X_OFFSET     = 386f;
    private static final float PLAYER_Y_OFFSET     = 36f;

    // ── Static tracking ──
    public static int createCount;

    // ── Views and collaborators ──
    public SwipeGestureListener swipeGestureListener;
    /**
     * Created on the first entry into full screen that is not full playback, together with
     * swipeGestureListener. It is never created again after that.
     */
    public GestureDetector gestureDetector;
    public ContentDialog msgDialog;
    public LicenseManager authManager;
    public AlertDialog reletDialog;
    public AppWebView webView;
    /**
     * Set to true only by webUIOK. It gates the server-time push and the pause/resume scripts,
     * which would otherwise run against a page that is not yet initialised.
     */
    public boolean pageReady;
    public BonatvApplication app;
    public ContentDialog stopDialog;
    public ContentDialog settingsDialog;
    public P2PSPlayer p2pPlayer;
    public Controller controller;
    public TextView channelNoView;
    public TextView channelNameView;
    public MarqueenTextView stopInfoView;
    public CustomListView channelList;
    public ViewGroup channelListWrapper;
    /**
     * The channel arrays are filled by sendChannelList. The page's main flag decides whether a
     * call replaces the main pair or the alt pair.
     */
    public String[] mainChannelNames;
    public String[] mainChannelIds;
    public String[] altChannelNames;
    public String[] altChannelIds;

    // ── State ──
    public boolean numericKeyActive = false;
    /**
     * Changed only by layoutPlayer. It records whether the player currently covers the whole
     * screen, which can differ from isFullPlayback.
     */
    public boolean isFullScreen = false;
    /**
     * Copies the fullscreen flag of the last play request. In full playback, D-pad up/down changes
     * channel and the on-player controller stays hidden.
     */
    public boolean isFullPlayback = false;
    /**
     * scaleX and scaleY are recomputed on every layoutPlayer call, from web view pixels over the
     * 1280x720 design grid.
     */
    public float scaleX = 1f;
    public float scaleY = 1f;
    /**
     * Passed to authManager.startChecks and then cleared, so only the first check start after
     * creation gets true.
     */
    public boolean hasActivated = true;
    /**
     * Zero-based position of the channel being played in the list. A value of -1 means none is
     * known yet, and highlightChannel ignores it.
     */
    public int currentChannel = -1;
    public boolean hevcSupported = false;

    // Message handler
    public Handler mMessageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_PLAY:
                // The request is built by playVideo. Its index is the page's one-based channel
                // number, held as text.
                PlayRequest request = (PlayRequest) msg.obj;

                // Any auth state other than NORMAL aborts playback and opens login. For EXPIRE,
                // the cid comes from the stored account info and an expiry toast is shown.
                // Otherwise, or when that cid is null, the manager's own cid is used.
                BonatvApplication.AuthState authState = app.getAuthState();
                if (authState != BonatvApplication.AuthState.NORMAL) {
                    String cid = (authState == BonatvApplication.AuthState.EXPIRE)
                            ? authManager.loadAccountInfo().cid : null;

                    if (authState == BonatvApplication.AuthState.EXPIRE) {
                        app.showToastResource(R.string.auth_activate_statu_expired, true);
                    }

                    if (cid == null) {
                        cid = authManager.getCid();
                    }

                    app.startLoginActivity(cid);
                    finish();
                    break;
                }

                // The channel list is laid out again only when the playback mode actually flips,
                // since its layout depends on isFullPlayback.
                if (isFullPlayback != request.fullscreen) {
                    isFullPlayback = request.fullscreen;
                    channelList.requestLayout();
                }

                if (p2pPlayer.isExpensiveNetwork()) {
                    Toast.makeText(BonatvLiveActivity.this,
                            R.string.using_expensive_network,
                            Toast.LENGTH_SHORT).show();
                }

                // The current isFullScreen is kept rather than request.fullscreen. Switching
                // screen mode is left to switchFull and MSG_FULL_SCREEN.
                layoutPlayer(isFullScreen);
                p2pPlayer.setVisibility(View.VISIBLE);
                // stop and clear run before addFile below, so each request starts a fresh playlist
                // that holds only the new URL. traditionalMode copies outerMode, which the
                // settings dialog toggles.
                p2pPlayer.stop();
                p2pPlayer.clear();
                p2pPlayer.traditionalMode = outerMode;

                // Build decoder config
                String decoders = "";
                // If listing decoders throws, the config is still built with an empty codec list.
                // The HEVC names are added only when onCreate found a matching box type.
                try {
                    decoders = P2PMediaPlayer.listVideoDecoders(false);
                    if (hevcSupported) {
                        decoders += ",h265,hevc";
                    }
                } catch (Throwable ex) {
                    // ignore
                }

                P2PManager.VideoInfo current = p2pPlayer.getCurrentFileInfo();
                if (current != null) {
                    StreamLogger.logFileInfo(current);
                }

                String referer = getResources().getString(R.string.referer);
                // Produces JSON such as {"buffer_length": 45000, "referer": "R", "video_codecs":
                // "a,b,h265,hevc"}, with the referer string taken from resources.
                String config = FileNames.newBuilder(
                        "{\"buffer_length\": 45000, \"referer\": \"")
                        .append(referer)
                        .append("\", \"video_codecs\": \"")
                        .append(decoders)
                        .append("\"}").toString();

                // Apply P2P and RTMFP settings
                P2PManager session = app.userSession;
                // P2P is allowed only for full playback. RTMFP follows the "rtmfp_on" preference
                // and defaults to on when there are no prefs. A RemoteException is printed and
                // playback still goes ahead.
                if (session != null) {
                    boolean p2pOn = request.fullscreen;
                    if (session.service != null) {
                        try {
                            session.service.setAllowP2P(p2pOn);
                        } catch (RemoteException ex) {
                            ex.printStackTrace();
                        }
                    }

                    boolean rtmfpOn = true;
                    if (app.prefs != null) {
                        rtmfpOn = app.prefs.getBoolean("rtmfp_on", true);
                    }

                    if (app.userSession.service != null) {
                        try {
                            app.userSession.service.setAllowRtmfpGet(rtmfpOn);
                        } catch (RemoteException ex) {
                            ex.printStackTrace();
                        }
                    }
                }

                // Queues the stream with its config and resumes the player, which starts the new
                // stream.
                p2pPlayer.addFile(request.url, request.name, config, 0, -1, -1, 0);
                p2pPlayer.resume();
                controller.setTitle(request.title);

                // Only the first full-playback request seeds currentChannel, for example index "5"
                // becomes 4. After that, switchPlayIndex keeps it current. The index must be a
                // decimal string here.
                if (request.fullscreen) {
                    p2pPlayer.showController(false);
                    if (currentChannel == -1) {
                        currentChannel = Integer.parseInt(request.index) - 1;
                    }
                } else {
                    p2pPlayer.showController(true);
                }

                // Clearing the flag means a MSG_HIDE_NUM still pending from digit entry only hides
                // the views and does not switch channel again.
                numericKeyActive = false;
                if (authManager != null) {
                    authManager.startChecks(hasActivated);
                }
                hasActivated = false;

                // The channel number and name are shown for 3 seconds in full screen. Any earlier
                // hide timer is removed first, so it cannot cut this display short.
                if (request.fullscreen && isFullScreen) {
                    channelNoView.setText(request.index);
                    channelNoView.setVisibility(View.VISIBLE);
                    channelNameView.setText(request.title);
                    channelNameView.setVisibility(View.VISIBLE);
                    mMessageHandler.removeMessages(MSG_HIDE_NUM);
                    mMessageHandler.sendEmptyMessageDelayed(MSG_HIDE_NUM, 3000L);
                } else {
                    channelNoView.setVisibility(View.INVISIBLE);
                    channelNameView.setVisibility(View.INVISIBLE);
                }
                break;

            case MSG_FULL_SCREEN:
                // The object is the Boolean boxed by switchFull.
                boolean isFull = (Boolean) msg.obj;
                layoutPlayer(isFull);
                break;

            // Does the same work as hidePlayer: back to the windowed box, player stopped and
            // hidden, licence checks stopped.
            case MSG_STOP:
                layoutPlayer(false);
                p2pPlayer.stop();
                p2pPlayer.setVisibility(View.INVISIBLE);
                if (authManager != null) {
                    authManager.stopChecks();
                }
                break;

            // If digits were typed, they become a zero-based index that the page is asked to play.
            // For example, "12" plays index 11. "0" gives -1, so nothing is played, but the views
            // are still hidden.
            case MSG_HIDE_NUM:
                if (numericKeyActive) {
                    numericKeyActive = false;
                    String channelNum = (String) channelNoView.getText();
                    int channelIndex = Integer.valueOf(channelNum) - 1;
                    if (channelIndex >= 0) {
                        String script = "playByIndex(true, " + channelIndex + ");";
                        webView.execWebScript(script);
                    }
                }
                channelNoView.setVisibility(View.INVISIBLE);
                channelNameView.setVisibility(View.INVISIBLE);
                break;

            // Runs once a second. It pushes the server time only when the page is ready and the
            // clock returns a non-zero time, and it reschedules itself either way. onPause ends
            // the loop by removing the pending message.
            case MSG_SERVER_SYNC:
                if (pageReady && authManager != null) {
                    long serverTime = authManager.serverClock.getTime2();
                    if (serverTime != 0) {
                        String script = FileNames.concatLong(
                                "PlayerCtx.serverTime=", serverTime);
                        webView.execWebScript(script);
                    }
                }
                scheduleServerTimeSync();
                break;

            case MSG_POST_FOCUS:
                // Runs the periodic task and reschedules itself every 3 seconds.
                Runnable focusCheck = new LiveFocusLogger(BonatvLiveActivity.this);
                // The focus logger runs 500 ms after each tick.
                mMessageHandler.postDelayed(focusCheck, 500L);
                mMessageHandler.sendEmptyMessageDelayed(MSG_POST_FOCUS, 3000L);
                break;
            }
        }
    };

    // Time of the last key or touch activity (System.nanoTime)
    public long lastKeyTime = 0L;

    // ── Static helper: hide player ──
    public static void hidePlayer(BonatvLiveActivity activity) {
        // The same steps as MSG_STOP, run directly rather than through the handler, so the caller
        // must already be on the UI thread.
        activity.layoutPlayer(false);
        activity.p2pPlayer.stop();
        activity.p2pPlayer.setVisibility(View.INVISIBLE);
        if (activity.authManager != null) {
            activity.authManager.stopChecks();
        }
    }

    // ── Static helper: channel highlight ──
    public static void highlightChannel(BonatvLiveActivity activity,
                                        int position, boolean selected) {
        // A position of -1 means no channel, so nothing is changed.
        if (position == -1) return;

        ListView listView = activity.channelList;
        // getChildAt counts only the rows on screen, so the first visible position is subtracted.
        // For example, position 12 with row 10 first gives child 2. An off-screen position gives
        // null and is skipped.
        int visibleIndex = position - listView.getFirstVisiblePosition();
        ViewGroup item = (ViewGroup) listView.getChildAt(visibleIndex);
        if (item == null) return;

        // Selected rows get the fixed highlight colour. A colour of 0 clears the background to
        // transparent.
        item.setBackgroundColor(selected ? -4845300 : 0);
    }

    // ── Static helper: is this app a home screen ──
    public static boolean isDefaultHome(BonatvLiveActivity activity) {
        // Collects the package of every activity that can answer a HOME intent. The result is true
        // when this app's package is among them. An empty list also yields false.
        ArrayList<String> homeActivities = new ArrayList<String>();
        PackageManager pm = activity.getPackageManager();
        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        List<ResolveInfo> resolveInfos = pm.queryIntentActivities(homeIntent,
                PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resolveInfos) {
            homeActivities.add(resolveInfo.activityInfo.packageName);
        }

        return homeActivities.size() > 0 ? homeActivities.contains(activity.getPackageName()) : false;
    }

    // ── Static helper: switch full screen ──
    public static void applyFullScreen(BonatvLiveActivity activity, boolean fullScreen) {
        activity.layoutPlayer(fullScreen);
    }

    // ── Static helper: session setup ──
    public static void startSession(BonatvLiveActivity activity) {
        activity.initSession();
    }

    // ── License / session setup ──
    public final void initSession() {
        // Use the session held by the application
        authManager = app.authManager;
        // Listeners are installed only when the slots are empty. onCreate, the posted init task
        // and onResume can each call this method, and later calls must not replace the listeners.
        // onDestroy empties the slots for the next instance.
        if (authManager != null) {
            // Register listeners to this activity
            if (authManager.changeListener == null) {
                authManager.changeListener = new LivePlaybackCallback(this);
            }
            if (authManager.ownershipListener == null) {
                authManager.ownershipListener = new SessionConflictListener(this);
            }
        }

        // Check auth state
        BonatvApplication.AuthState authState = app.getAuthState();
        // Uses the same redirect rule as MSG_PLAY, without the expiry toast. When the state is
        // NORMAL, the account data is sent to the page instead.
        if (authState != BonatvApplication.AuthState.NORMAL) {
            String cid = (authState == BonatvApplication.AuthState.EXPIRE)
                    ? authManager.loadAccountInfo().cid : null;
            if (cid == null) {
                cid = authManager.getCid();
            }
            app.startLoginActivity(cid);
            finish();
        } else {
            syncUserInfo();
        }
    }

    // ── User info synchronization ──
    public final void syncUserInfo() {
        // Nothing is sent without a loaded account that has a cid.
        if (authManager == null) return;

        LicenseManager.AccountInfo accountInfo = authManager.loadAccountInfo();
        if (accountInfo == null || !accountInfo.hasCid()) return;

        String deviceId = authManager.deviceId;

        // The version code is sent to the page as a string.
        String version = "" + app.updateManager.versionCode;

        LicenseManager.ProductInfo product = accountInfo.findProductByCid();
        long activationDate = accountInfo.findProductByCid().createTime;
        long expiryDate = accountInfo.findProductByCid().expire;
        long serverTime = authManager.serverClock.getTime2();

        // When the cid matches no product, the first listed product supplies the dates instead.
        if (product == null) {
            LicenseManager.ProductInfo[] products = accountInfo.products;
            if (products != null && products.length != 0) {
                product = products[0];
            }
        }

        // The account name is shown when present, and the cid otherwise.
        String userInfoStr = accountInfo.account;
        if (userInfoStr == null) {
            userInfoStr = accountInfo.cid;
        }

        if (product != null) {
            activationDate = product.createTime;
            expiryDate = product.expire;
        }

        LicenseManager.ProductInfo selectedProduct = accountInfo.findProductByCid();

        // Produces for example
        // PlayerCtx.uinfo_id='u1';PlayerCtx.uinfo_ver='12';PlayerCtx.uinfo_act_date=T1;PlayerCtx.uinfo_exp_date=T2;PlayerCtx.serverTime=T3;
        // using the values gathered above.
        String script = FileNames.concatThree(
                "PlayerCtx.uinfo_id=", jsString(userInfoStr), ";") +
                "PlayerCtx.uinfo_ver=" + jsString(version) + ";" +
                "PlayerCtx.uinfo_act_date=" + activationDate + ";" +
                "PlayerCtx.uinfo_exp_date=" + expiryDate + ";" +
                "PlayerCtx.serverTime=" + serverTime + ";";

        // There are three outcomes. An enabled product with time left and a config adds the API
        // hosts and ids and loads the channels. Zero time left marks the user as not OK and shows
        // the expired view. In every other case finalScript stays empty, so only updateUserInfo()
        // is run, without the base script.
        String finalScript = "";
        if (selectedProduct.leftTime > 0L && selectedProduct.enabled
                && accountInfo.productConfig != null) {
            // Valid product: store API info, mark user info as OK, then load channels
            finalScript = FileNames.concat(
                    script +
                    "PlayerCtx.apiInfo.host=" +
                            jsString(accountInfo.productConfig.optString("vms_host", "")) + ";" +
                    "PlayerCtx.apiInfo.rtmfp_host=" +
                            jsString(accountInfo.productConfig.optString("vms_rtmfp_host", "")) + ";" +
                    "PlayerCtx.apiInfo.uid=" +
                            jsString(accountInfo.productConfig.optString("vms_uid", "")) + ";" +
                    "PlayerCtx.apiInfo.cid=" +
                            jsString(accountInfo.productConfig.optString("vms_live_cid", "")) + ";" +
                    "PlayerCtx.apiInfo.referer=" +
                            jsString(accountInfo.productConfig.optString("vms_referer", "")) + ";",
                    "PlayerCtx.uinfo_ok=true;loadChannelsControl();"
            );
        } else if (selectedProduct.leftTime == 0L) {
            // Expired - show expired UI
            finalScript = FileNames.concat(script, "PlayerCtx.uinfo_ok=false; showExpired();");
        }

        // Always call updateUserInfo last
        String updateScript = FileNames.concat(finalScript,
                "updateUserInfo();");
        // If the page has not loaded yet the script may have no effect. webUIOK therefore calls
        // this method again after setting pageReady.
        webView.execWebScript(updateScript);
    }

    // Builds a single-quoted JavaScript string literal for the given text
    private static String jsString(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length() + 2);
        sb.append('\'');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\'' || c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20 || c == '<' || c == '>' || c == '&'
                    || c == '\u2028' || c == '\u2029') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        sb.append('\'');
        return sb.toString();
    }

    // ── Key event handling ──
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Settings key
        if (event.getKeyCode() == KeyEvent.KEYCODE_SETTINGS &&
                event.getAction() == KeyEvent.ACTION_DOWN) {
            // Only key-down opens the settings dialog, and showRequested stops a second request
            // while one is pending. Both key-down and key-up of this key are consumed.
            if (!settingsDialog.showRequested) {
                settingsDialog.requestShow();
            }
            return true;
        }

        // Reset timeout
        long now = System.nanoTime();
        // The first event after start seeds the timer, so the first elapsed value is zero.
        if (lastKeyTime == 0L) {
            lastKeyTime = now;
        }
        long elapsed = now - lastKeyTime;
        // System.nanoTime differences are compared with 20,000,000,000 ns, which is 20 seconds.
        // The page's key time is refreshed at most once per 20 seconds. A negative difference, or
        // a visible stop notice, forces an immediate refresh, which also hides the stop notice.
        if (elapsed > KEEP_ALIVE_INTERVAL || elapsed < 0L) {
            lastKeyTime = now;
            String script = "VMSUI.KN.updateKeyTime();showStopVideoUI(false);";
            webView.execWebScript(script);
        } else if (stopInfoView.getVisibility() == View.VISIBLE) {
            lastKeyTime = now;
            String script = "VMSUI.KN.updateKeyTime();showStopVideoUI(false);";
            webView.execWebScript(script);
        }

        int keycode = event.getKeyCode();
        // In full screen, keys drive channel selection here instead of going to the page as DOM
        // key codes.
        if (isFullScreen) {
            // Digit keys 0-9 (KEYCODE_0=7 .. KEYCODE_9=16)
            if (keycode >= KeyEvent.KEYCODE_0 && keycode <= KeyEvent.KEYCODE_9 &&
                    event.getAction() == KeyEvent.ACTION_DOWN) {
                // An entry carries on only while the number is visible and digit entry is active.
                // Otherwise the channel number shown after a play is replaced by an empty entry.
                boolean existing = channelNoView.getVisibility() != View.INVISIBLE && numericKeyActive;
                if (!existing) {
                    channelNoView.setText("");
                    channelNoView.setVisibility(View.VISIBLE);
                    channelNameView.setText("");
                    channelNameView.setVisibility(View.VISIBLE);
                }
                String text = (String) channelNoView.getText();
                // The key code's offset from KEYCODE_0 is the digit. For example, KEYCODE_7
                // appends '7'.
                text = text + (char) ('0' + (keycode - KeyEvent.KEYCODE_0));
                channelNoView.setText(text);
                mMessageHandler.removeMessages(MSG_HIDE_NUM);
                // A third digit commits at once. Shorter entries wait 2.5 seconds for more input,
                // so typing 1, 2, 3 plays index 122 straight away.
                if (text.length() > 2) {
                    mMessageHandler.sendEmptyMessage(MSG_HIDE_NUM);
                } else {
                    mMessageHandler.sendEmptyMessageDelayed(MSG_HIDE_NUM, 2500L);
                }
                numericKeyActive = true;
                return true;
            }

            // MENU toggles the channel list. Hiding it turns auto-hide off, returns focus to the
            // player and allows the controller only outside full playback. Showing it focuses the
            // selected row, auto-hides after 5 seconds and blocks the controller.
            if (keycode == KeyEvent.KEYCODE_MENU &&
                    event.getAction() == KeyEvent.ACTION_DOWN) {
                // Toggle channel list visibility
                if (channelList.getTargetView().getVisibility() == View.VISIBLE) {
                    channelList.getTargetView().setVisibility(View.INVISIBLE);
                    channelList.setAutoHide(0);
                    p2pPlayer.requestFocus();
                    controller.setAllowShowController(!isFullPlayback);
                } else {
                    channelList.getTargetView().setVisibility(View.VISIBLE);
                    View selected = channelList.getSelectedView();
                    channelList.requestFocus();
                    channelList.setAutoHide(5000);
                    if (selected != null) {
                        selected.requestFocus();
                    }
                    controller.setAllowShowController(false);
                }
                return true;
            }

            // While the list is hidden, focus is kept on the player so its key handling applies.
            if (channelList.getTargetView().getVisibility() == View.INVISIBLE) {
                p2pPlayer.requestFocus();
            }

            // In full playback with the list unfocused, up and down step through channels in the
            // page. Up calls nextChannel and down calls preChannel. All other keys go on to the
            // normal dispatch.
            if (!channelList.isFocused() && isFullPlayback) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keycode == KeyEvent.KEYCODE_DPAD_UP) {
                        String script = "nextChannel()";
                        webView.execWebScript(script);
                        return true;
                    }
                    if (keycode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        String script = "preChannel()";
                        webView.execWebScript(script);
                        return true;
                    }
                }
                return super.dispatchKeyEvent(event);
            }
            return super.dispatchKeyEvent(event);
        }

        // Map key codes to JavaScript key codes when not in full screen
        int mapped = 0;
        // Outside full screen, D-pad and confirm keys become browser keyCodes: 37 to 40 for the
        // arrows, 27 for Back and 13 for Enter. Other keys are given no code and are dispatched
        // normally.
        switch (keycode) {
        case KeyEvent.KEYCODE_DPAD_LEFT:
            mapped = 37;
            break;
        case KeyEvent.KEYCODE_DPAD_UP:
            mapped = 38;
            break;
        case KeyEvent.KEYCODE_DPAD_RIGHT:
            mapped = 39;
            break;
        case KeyEvent.KEYCODE_DPAD_DOWN:
            mapped = 40;
            break;
        case KeyEvent.KEYCODE_BACK:
            mapped = 27;
            break;
        case KeyEvent.KEYCODE_DPAD_CENTER:
        case KeyEvent.KEYCODE_ENTER:
            mapped = 13;
            break;
        }

        // Only key-down is forwarded to the page, but key-up of a mapped key is consumed too. Back
        // is the exception and still reaches onKeyDown.
        if (mapped != 0) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                String script = "window.VMSUI.KN({'keyCode':" + mapped + "})";
                webView.execWebScript(script);
            }
            // Escape (back) is also passed on to the activity
            if (mapped != 27) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    // ── Touch / keep-alive ──
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Applies the same 20-second inactivity refresh as key dispatch. The touch itself is
        // always passed on.
        long now = System.nanoTime();
        if (lastKeyTime == 0L) {
            lastKeyTime = now;
        }
        long elapsed = now - lastKeyTime;
        if (elapsed > KEEP_ALIVE_INTERVAL || elapsed < 0L) {
            lastKeyTime = now;
            String script = "VMSUI.KN.updateKeyTime();showStopVideoUI(false);";
            webView.execWebScript(script);
        } else if (stopInfoView.getVisibility() == View.VISIBLE) {
            lastKeyTime = now;
            String script = "VMSUI.KN.updateKeyTime();showStopVideoUI(false);";
            webView.execWebScript(script);
        }
        return super.dispatchTouchEvent(ev);
    }

    // ── Player layout ──
    public final void layoutPlayer(boolean fullScreen) {
        // Sizes come from the web view. When it is taller than it is wide, its height is used as
        // the width, so the geometry is always worked out for landscape.
        int webWidth = webView.getWidth();
        int webHeight = webView.getHeight();

        if (webWidth < webHeight) {
            webWidth = webHeight;
        }

        // The player height is 9/16 of the width. A 1280-wide view gives 720 and scales of 1.0, so
        // the windowed box is then exactly 538x299 at (386, 36).
        int playerHeight = webWidth * 9 / 16;
        scaleX = webWidth / 1280f;
        scaleY = playerHeight / 720f;

        isFullScreen = fullScreen;

        ViewGroup.LayoutParams params;
        if (fullScreen) {
            params = new AbsoluteLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 0);
        } else {
            // Design-grid values are rounded to whole pixels after scaling.
            int layoutWidth = Math.round(scaleX * PLAYER_COORD_WIDTH);
            int layoutHeight = Math.round(scaleY * PLAYER_COORD_HEIGHT);
            int x = Math.round(scaleX * PLAYER_X_OFFSET);
            int y = Math.round(scaleY * PLAYER_Y_OFFSET);
            params = new AbsoluteLayout.LayoutParams(layoutWidth, layoutHeight, x, y);
        }

        p2pPlayer.setLayoutParams(params);

        // The full-screen player takes focus. In the windowed layout the page takes focus, so the
        // D-pad drives the HTML UI.
        if (fullScreen) {
            p2pPlayer.requestFocus();
        } else {
            webView.requestFocus();
        }

        // Full screen forces a 16:9 ratio. The windowed layout passes 0.0.
        p2pPlayer.setDisplayAspectRatio(fullScreen ? 1.77778 : 0.0); // 16:9 in full screen
        p2pPlayer.setVisibility(View.VISIBLE);

        // Leaving full screen always hides the channel list. Entering it while the list is open
        // gives the list focus.
        View targetView = channelList.getTargetView();
        if (!fullScreen) {
            targetView.setVisibility(View.INVISIBLE);
        } else if (targetView.getVisibility() == View.VISIBLE) {
            channelList.requestFocus();
        }

        // The controller may show only in full screen with the list hidden, and then only outside
        // full playback or when the player reports time-shift mode.
        boolean showController = isFullScreen && (!isFullPlayback ||
                p2pPlayer.hasTimeShiftMode()) && channelList.getTargetView().getVisibility() == View.INVISIBLE;
        controller.setAllowShowController(showController);

        if (!fullScreen) {
            numericKeyActive = false;
            channelNoView.setVisibility(View.INVISIBLE);
        }

        // Touch / gesture handling for full screen
        if (fullScreen) {
            if (swipeGestureListener == null && !isFullPlayback) {
                swipeGestureListener = new SwipeGestureListener(this, new LiveSwipeListener(this));
                gestureDetector = new GestureDetector(this, swipeGestureListener);
                p2pPlayer.setOnTouchListener(new LiveGestureTouchListener(this));
            }
            // The page is hidden behind a full-screen player and shown again in the windowed
            // layout.
            webView.setVisibility(View.INVISIBLE);
        } else {
            webView.setVisibility(View.VISIBLE);
        }
    }

    // ── Create ──
    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityTracker.add(this);
        setContentView(R.layout.activity_bonatv_live);

        // Initialize web view
        webView = (AppWebView) findViewById(R.id.webView);
        Context ctx = getApplicationContext();
        // Points the web view's database storage at the app's private "databases" directory.
        File databases = ctx.getDir("databases", Context.MODE_PRIVATE);
        WebSettings settings = webView.getSettings();
        settings.setDatabasePath(databases.getPath());

        // Application reference
        app = (BonatvApplication) getApplication();
        // Counts every instance created in this process. It is never decremented here.
        createCount++;

        // Set web view clients
        webView.setWebViewClient(new BonatvWebViewClient());
        webView.setWebChromeClient(new BonatvChromeClient());
        // The page reaches the @JavascriptInterface methods of this activity under the name
        // "WelbeTor".
        webView.addJavascriptInterface(this, "WelbeTor");
        // The page stays almost invisible until webUIOK raises its alpha to 1 two seconds after
        // the page reports ready.
        webView.setAlpha(0.01f);
        webView.loadUrl("file:///android_asset/main.html");

        // Init license
        initSession();

        // Init player
        p2pPlayer = (P2PSPlayer) findViewById(R.id.videoView);
        // The player stays hidden until the first play request or layoutPlayer makes it visible.
        p2pPlayer.setVisibility(View.INVISIBLE);
        p2pPlayer.handleKey = true;
        p2pPlayer.enableDebugKey(true);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        LayoutInflater inflater = LayoutInflater.from(this);

        // Loading indicator
        ImageView loadingView = (ImageView) inflater.inflate(R.layout.loading, null);
        // The loading indicator's frame animation is started once and shown through the player's
        // loading view.
        AnimationDrawable loadingAnimation = (AnimationDrawable) loadingView.getDrawable();
        p2pPlayer.setLoadingView(loadingView, 0, 0);
        loadingAnimation.start();

        // Controller
        controller = (Controller) inflater.inflate(R.layout.controller, null);
        float controllerHeight = getResources().
                getDimension(R.dimen.vod_detail_player_controller_height);
        // The controller spans the full display width at the dimension resource's height. It
        // starts hidden and not allowed to show.
        p2pPlayer.setControllerView(controller,
                dm.widthPixels, (int) controllerHeight, 0, false);
        p2pPlayer.showController(false);
        p2pPlayer.enableStatusText(false);
        controller.setAllowShowController(false);

        // Channel info views
        channelNoView = (TextView) p2pPlayer.findViewById(R.id.channelNo);
        // The channel number, channel name and stop-notice views live inside the player's own
        // layout. All three start hidden.
        channelNoView.setVisibility(View.INVISIBLE);
        channelNameView = (TextView) p2pPlayer.findViewById(R.id.channelName);
        channelNameView.setVisibility(View.INVISIBLE);
        stopInfoView = (MarqueenTextView) p2pPlayer.findViewById(R.id.stopVodeoInfo);
        stopInfoView.setVisibility(View.INVISIBLE);
        stopInfoView.setFocusToScroll(false);

        // Pause indicator
        ImageView pausingView = new ImageView(this);
        pausingView.setImageResource(R.drawable.pausing);
        p2pPlayer.setPausingView(pausingView, 0, 0);

        // Player event listeners
        p2pPlayer.setOnCompletionListener(new LivePlayEndListener(this));
        p2pPlayer.setOnPlayError(new LivePlayErrorListener(this));
        // This touch listener may later be replaced by the gesture listener in layoutPlayer.
        p2pPlayer.setOnTouchListener(new LiveOverlayTouchListener(this));
        p2pPlayer.setOnClickListener(new LiveClickListener(this));

        // Channel list
        channelListWrapper = (ViewGroup) p2pPlayer.findViewById(R.id.channelListWrapper);
        // The channel list layout is inflated straight into the wrapper inside the player view.
        inflater.inflate(R.layout.channel_list, channelListWrapper);

        channelList = (CustomListView) channelListWrapper.findViewById(R.id.channelList);
        // The list hides its parent when it hides, wraps around at its ends and allows one checked
        // row. Its rows come from ChannelListAdapter using the channel_item layout.
        channelList.setHideParent(true);
        channelList.getTargetView().setVisibility(View.INVISIBLE);
        channelList.setLoop(true);
        channelList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        channelList.dataSource = new ChannelListAdapter(this);
        channelList.pendingSelection = R.layout.channel_item;
        channelList.setAdapter(new CustomListAdapter(channelList));
        channelList.setOnItemClickListener(new ChannelClickListener(this));
        channelList.setOnFocusChangeListener(new LiveFocusChangeListener(this));

        // Init license again once the main loop runs
        Runnable initTask = new Runnable() {
            @Override
            public void run() {
                initSession();
            }
        };
        // The 1 ms delay runs the task after onCreate returns, on the handler's looper. Calling
        // initSession again keeps the existing listeners because it only fills empty slots.
        mMessageHandler.postDelayed(initTask, 1L);

        // Starts the 1-second server-time push loop.
        scheduleServerTimeSync();

        // Message dialog
        msgDialog = new ContentDialog(this, R.layout.msg_dialog, false);
        msgDialog.setBackgroundRes(0);
        msgDialog.dimDisabled = true;

        // Use content view to find button
        Button btn = (Button) msgDialog.contentView.findViewById(R.id.buttonOK);
        // Both the OK button and cancelling the dialog only hide the message dialog.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (msgDialog != null) {
                    msgDialog.hideDialog();
                }
            }
        });

        msgDialog.cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (msgDialog != null) {
                    msgDialog.hideDialog();
                }
            }
        };

        // Renewal notice (the page asks for it through showReletDlg) and the settings dialog with the
        // two player settings that the play path reads.
        reletDialog = new AlertDialog.Builder(this)
                .setMessage(R.string.auth_activate_statu_expired)
                .setPositiveButton(android.R.string.ok, null).create();
        // The settings dialog's two buttons edit the settings that MSG_PLAY reads on the next
        // play.
        settingsDialog = new ContentDialog(this, R.layout.live_settings_dialog, false);
        final Button modelButton = (Button) settingsDialog.contentView.findViewById(R.id.btn_live_player_model);
        final Button rtmfpButton = (Button) settingsDialog.contentView.findViewById(R.id.btn_live_rtmfp);
        modelButton.setText(outerMode ? R.string.user_center_player_system_player_text
                : R.string.user_center_player_inner_player_text);
        // The RTMFP label shows on when there are no prefs, matching the default in MSG_PLAY.
        rtmfpButton.setText(app.prefs == null || app.prefs.getBoolean("rtmfp_on", true)
                ? R.string.user_center_player_rtmfp_on : R.string.user_center_player_rtmfp_off);
        modelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The player-mode toggle flips outerMode and stores the opposite value as
                // "inner_model". It takes effect through traditionalMode on the next play.
                outerMode = !outerMode;
                app.putBooleanPref("inner_model", !outerMode);
                modelButton.setText(outerMode ? R.string.user_center_player_system_player_text
                        : R.string.user_center_player_inner_player_text);
            }
        });
        rtmfpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the stored RTMFP preference. The new value reaches the service through
                // setAllowRtmfpGet on the next play.
                boolean on = !(app.prefs == null || app.prefs.getBoolean("rtmfp_on", true));
                app.putBooleanPref("rtmfp_on", on);
                rtmfpButton.setText(on ? R.string.user_center_player_rtmfp_on
                        : R.string.user_center_player_rtmfp_off);
            }
        });

        marqueeView = (MarqueenMessge) findViewById(R.id.mm_live_message);

        // Raise the priority of the UI thread
        Thread current = Thread.currentThread();
        // Raises the priority of the thread running onCreate, which is the UI thread.
        current.setPriority(Thread.MAX_PRIORITY);

        if (p2pPlayer != null) {
            // The user agent sent by the licence manager depends on whether the device is detected
            // as a TV box.
            if (P2PSPlayer.isTVBox(this)) {
                authManager.userAgent = "android-tvbox";
            } else {
                authManager.userAgent = "android-phone";
            }
        }

        String boxType = P2PSPlayer.getBoxType();
        // HEVC decoder names are added in MSG_PLAY only when the box type equals this one value.
        hevcSupported = "bigfish".equals(boxType);

    }

    // ── Destroy ──
    @Override
    public void onDestroy() {
        // Stopping the player and removing every callback and message (a null token matches all)
        // means no posted Runnable, sync tick or focus tick runs after destroy.
        p2pPlayer.stop();
        p2pPlayer.clear();
        mMessageHandler.removeCallbacksAndMessages(null);

        if (stopDialog != null) {
            stopDialog.dismissDialog();
            stopDialog = null;
        }
        if (settingsDialog != null) {
            settingsDialog.dismissDialog();
            settingsDialog = null;
        }

        // The application keeps authManager, so these slots are emptied to stop it calling back
        // into a destroyed activity. This also lets the next instance's initSession install its
        // own listeners.
        if (authManager != null) {
            authManager.changeListener = null;
            authManager.ownershipListener = null;
        }

        super.onDestroy();
    }

    // ── Pause ──
    @Override
    public void onPause() {
        // Drops any queued play request and stops the server-time loop. The page's channel control
        // is paused only when it exists, which the ternary checks.
        mMessageHandler.removeMessages(MSG_PLAY);
        p2pPlayer.pause();
        mMessageHandler.removeMessages(MSG_SERVER_SYNC);

        if (pageReady) {
            String script = "PlayerCtx._controlChannels?PlayerCtx._controlChannels.pause():null;";
            webView.execWebScript(script);
        }
        super.onPause();
    }

    // ── Resume ──
    @Override
    public void onResume() {
        // A fresh licence setup is needed only if none was made. The time-sync loop that onPause
        // stopped is restarted.
        if (authManager == null) {
            initSession();
        }
        scheduleServerTimeSync();
        super.onResume();
        webView.requestFocus();

        // The player is resumed and its layout restored only when it already holds a stream. The
        // licence checks restart at the same point, and the page is told playback is running.
        if (p2pPlayer != null && p2pPlayer.fileCount() != 0) {
            p2pPlayer.resume();
            layoutPlayer(isFullScreen);
            if (authManager != null) {
                authManager.startChecks(hasActivated);
                hasActivated = false;
            }
            String script = "PlayerCtx.playing=true;";
            webView.execWebScript(script);
        }

        if (pageReady) {
            String script = "PlayerCtx._controlChannels?PlayerCtx._controlChannels.resume():null;";
            webView.execWebScript(script);
        }
    }

    // ── Stop ──
    @Override
    public void onStop() {
        super.onStop();
        if (p2pPlayer != null) {
            p2pPlayer.stop();
        }
    }

    // ── Back key ──
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed here. In full screen it returns to the windowed layout, and
        // otherwise it does nothing. Finishing the activity is done through exitApp.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isFullScreen) {
                layoutPlayer(false);
            }
            return true;
        }

        // Outside full playback, Enter or D-pad center toggles pause while the controller is
        // showing, and otherwise shows the controller. The key is still passed on afterwards.
        if (!isFullPlayback) {
            if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                if (p2pPlayer.controllerShow()) {
                    if (p2pPlayer.playing()) {
                        p2pPlayer.pause();
                    } else {
                        p2pPlayer.resume();
                    }
                } else {
                    p2pPlayer.showController(true);
                }
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    // ── Scheduling ──
    public final void scheduleServerTimeSync() {
        // Removing any pending tick first keeps at most one in the queue, so repeated calls only
        // restart the 1-second delay.
        mMessageHandler.removeMessages(MSG_SERVER_SYNC);
        mMessageHandler.sendEmptyMessageDelayed(MSG_SERVER_SYNC, 1000L);
    }

    // ── JavaScript interface methods ──

    @JavascriptInterface
    public void exitApp() {
        // Runs on the JavaScript bridge thread, so finish is posted to the handler.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                finish();
            }
        };
        mMessageHandler.post(r);
    }

    @JavascriptInterface
    public boolean isMobileDevice() {
        // Answers directly on the bridge thread, because the check touches no views.
        return !P2PSPlayer.isTVBox(this);
    }

    @JavascriptInterface
    public void playVideo(String url, String name, boolean fullscreen,
                          String title, String index, boolean isTimeShift) {
        // Raises the bridge thread's priority. The request is then handed to MSG_PLAY, so all
        // player work happens on the UI thread.
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        PlayRequest request = new PlayRequest();
        request.url = url;
        request.name = name;
        request.title = title;
        request.index = index;
        request.fullscreen = fullscreen;
        mMessageHandler.sendMessage(mMessageHandler.obtainMessage(MSG_PLAY, request));
    }

    @JavascriptInterface
    public void resetZoom() {
        // Intentionally empty
    }

    @JavascriptInterface
    public void sendChannelList(final boolean main,
                                final int i,
                                final String[] names,
                                final String[] ids) {
        // The main flag picks which name/id pair is replaced. Row i is then checked and, if it has
        // a view on screen, focused.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                if (main) {
                    mainChannelNames = names;
                    mainChannelIds = ids;
                } else {
                    altChannelNames = names;
                    altChannelIds = ids;
                }
                channelList.requestLayout();
                channelList.setItemChecked(i, true);
                View child = channelList.getChildAt(i);
                if (child != null) {
                    child.requestFocus();
                }
            }
        };
        mMessageHandler.post(r);
    }

    @JavascriptInterface
    public void showInformation(final String message) {
        // Null messages are ignored. Any other message appears as a long toast.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                if (message != null) {
                    Toast.makeText(BonatvLiveActivity.this, message,
                            Toast.LENGTH_LONG).show();
                }
            }
        };
        mMessageHandler.post(r);
    }

    @JavascriptInterface
    public void showReletDlg() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // The renewal dialog can be dismissed with Back.
                reletDialog.setCancelable(true);
                reletDialog.show();
            }
        };
        mMessageHandler.post(r);
    }

    @JavascriptInterface
    public void showSettings() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // The same guard as the settings key, so a second request while one is pending
                // does nothing.
                if (!settingsDialog.showRequested) {
                    settingsDialog.requestShow();
                }
            }
        };
        mMessageHandler.post(r);
    }

    @JavascriptInterface
    public void showStopVideoUI(final boolean visible) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                if (visible) {
                    stopInfoView.setVisibility(View.VISIBLE);
                } else {
                    stopInfoView.setVisibility(View.INVISIBLE);
                }
            }
        };
        mMessageHandler.post(r);
    }

    @JavascriptInterface
    public void stopVideo() {
        // Stopping goes through MSG_STOP so the player is changed on the UI thread.
        mMessageHandler.sendMessage(
                mMessageHandler.obtainMessage(MSG_STOP));
    }

    @JavascriptInterface
    public void switchFull(boolean full) {
        // The flag is boxed here and unboxed in the MSG_FULL_SCREEN case.
        mMessageHandler.sendMessage(
                mMessageHandler.obtainMessage(MSG_FULL_SCREEN, Boolean.valueOf(full)));
    }

    @JavascriptInterface
    public void switchPlayIndex(final int index) {
        // The old highlight is cleared before currentChannel is overwritten. After that, the new
        // row is checked, scrolled into view, highlighted and focused.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                BonatvLiveActivity.highlightChannel(BonatvLiveActivity.this, currentChannel, false);
                channelList.setItemChecked(index, true);
                channelList.setSelection(index);
                currentChannel = index;
                BonatvLiveActivity.highlightChannel(BonatvLiveActivity.this, currentChannel, true);
                View selected = channelList.getSelectedView();
                if (selected != null) {
                    selected.requestFocus();
                }
            }
        };
        mMessageHandler.post(r);
    }

    @JavascriptInterface
    public void webUIOK() {
        // Tells the page whether this app can act as the home screen, then marks the page ready.
        // syncUserInfo runs after pageReady is set so its script reaches a loaded page. The page
        // is shown fully 2 seconds later.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                if (BonatvLiveActivity.isDefaultHome(BonatvLiveActivity.this)) {
                    String script = "PlayerCtx.homeMode=true";
                    webView.execWebScript(script);
                } else {
                    String script = "PlayerCtx.homeMode=false";
                    webView.execWebScript(script);
                }
                pageReady = true;
                syncUserInfo();
                Runnable showPage = new Runnable() {
                    @Override
                    public void run() {
                        webView.setAlpha(1.0f);
                    }
                };
                mMessageHandler.postDelayed(showPage, 2000L);
            }
        };
        mMessageHandler.post(r);
    }

    // ── Inner WebViewClient ──
    public class BonatvWebViewClient extends WebViewClient {

        /**
         * Page load errors are ignored.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // intentionally empty
        }
    }

    // ── Inner WebChromeClient ──
    public class BonatvChromeClient extends WebChromeClient {

        /**
         * Console messages from the page are dropped.
         */
        @Override
        public void onConsoleMessage(String message, int lineNumber, String sourceID) {
            // intentionally empty
        }

        @Override
        public void onExceededDatabaseQuota(String url,
                                            String databaseIdentifier,
                                            long currentQuota,
                                            long estimatedSize,
                                            long totalUsedQuota,
                                            WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the size the page estimated, so 5 MB requested becomes a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2L);
        }

        @Override
        public boolean onJsAlert(WebView view, String url,
                                 String message, final JsResult result) {
            // Returning true tells the web view that the app shows the alert itself. The dialog
            // cannot be cancelled, so the script waits until OK confirms the result.
            AlertDialog.Builder builder = new AlertDialog.Builder(BonatvLiveActivity.this);
            builder.setTitle("Alert");
            builder.setMessage(message);
            builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                });
            builder.setCancelable(false);
            builder.create();
            builder.show();
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url,
                                   String message, final JsResult result) {
            // Both buttons return focus to the web view before settling the result. The dialog
            // cannot be cancelled, so one of the two buttons always settles it.
            AlertDialog dialog = new AlertDialog.Builder(BonatvLiveActivity.this)
                .setTitle(R.string.confirm_dialog_title)
                .setMessage(message)
                .setPositiveButton(R.string.confirm_dialog_sure,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            webView.requestFocus();
                            result.confirm();
                        }
                    })
                .setNegativeButton(R.string.confirm_dialog_cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            webView.requestFocus();
                            result.cancel();
                        }
                    }).create();
            dialog.setCancelable(false);
            dialog.show();
            // Cancel gets the initial focus, so a stray confirm press answers no.
            Button negativeBtn = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            negativeBtn.requestFocus();
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // Focus is handed back to the web view on every load-progress update.
            view.requestFocus();
        }
    }

    // ── Inner PlayRequest class ──
    public static class PlayRequest {
        /**
         * A plain carrier from playVideo to MSG_PLAY. index holds the page's one-based channel
         * number as text.
         */
        public String url;
        public String name;
        public String index;
        public String title;
        public boolean fullscreen;
    }
}
