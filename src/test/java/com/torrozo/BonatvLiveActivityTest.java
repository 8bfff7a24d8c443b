/*
 * Drives BonatvLiveActivity on a 1280x720 landscape screen with a stored account. Each test plays
 * the page's side of the bridge: it calls webUIOK, sendChannelList, playVideo and the other bridge
 * methods itself. It then reads the last script the activity evaluated in the web view. setUp
 * fetches the first five live channels from the server so playVideo gets real channel URLs. Key
 * presses go through dispatchKeyEvent, and the main looper is idled so posted work runs before
 * anything is checked.
 */
package com.torrozo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.torrozo.user.LoginActivity;

/**
 * The live screen under Robolectric with a stored account, the stand-in server and the player
 * stand-ins. The WebView runs no JavaScript, so each test calls the WelbeTor bridge as main.html
 * does and reads the script that the activity hands back to the page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class BonatvLiveActivityTest {
    /**
     * Names and play URLs of the first five live channels, filled by setUp.
     */
    private final String[] names = new String[5];
    private final String[] urls = new String[5];

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        TestAccounts.store(RuntimeEnvironment.getApplication(), 30);
        // The live channels, fetched as main.html's loadChannelsControl does.
        String q = "action=listVideos&type=video&uid=u&referer=r&paged=0&page_size=200&cid=live&sort=no%20asc&details=1";
        try (InputStream in = new URL(stubs.StandInServer.ROOT + "/api?" + q).openStream()) {
            JSONArray result = new org.json.JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("result");
            for (int i = 0; i < names.length; i++) {
                names[i] = result.getJSONObject(i).getString("name");
                // A channel's play URL is the server root plus its playpath with ".json?type=live"
                // appended.
                urls[i] = stubs.StandInServer.ROOT + result.getJSONObject(i).getString("playpath") + ".json?type=live";
            }
        }
    }

    private static BonatvLiveActivity open() {
        BonatvLiveActivity a = Robolectric.buildActivity(BonatvLiveActivity.class).setup().get();
        // The first frame (layout) and the posted second initSession.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return a;
    }

    /** Opens the screen, and the page lists the channels and plays the first one full screen. */
    private BonatvLiveActivity playing() {
        BonatvLiveActivity a = open();
        a.webUIOK();
        // The five channel numbers given are "1" to "5", in list order.
        a.sendChannelList(true, 0, names, new String[] {"1", "2", "3", "4", "5"});
        a.playVideo(urls[0], "rtmfp://127.0.0.1:18321", true, names[0], "1", false);
        a.switchPlayIndex(0);
        a.switchFull(true);
        idle();
        return a;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String script(BonatvLiveActivity a) {
        return shadowOf(a.webView).getLastEvaluatedJavascript();
    }

    private static String key(BonatvLiveActivity a, int code) {
        // Sends both down and up, since the activity may act on either, then idles so the script
        // it posts is evaluated before it is read.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        idle();
        return script(a);
    }

    @Test
    public void theNavListOpensTheScreenWhichLoadsThePageWithTheBridge() {
        BonatvVODActivity home = Robolectric.buildActivity(BonatvVODActivity.class).setup().get();
        idle();
        // The first entry of the home screen's nav list starts the live screen.
        home.navList.performItemClick(home.navList.getChildAt(0), 0, 0);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(BonatvLiveActivity.class.getName(), started.getComponent().getClassName());

        BonatvLiveActivity a = Robolectric.buildActivity(BonatvLiveActivity.class, started).setup().get();
        assertEquals("file:///android_asset/main.html", shadowOf(a.webView).getLastLoadedUrl());
        // The bridge object registered under WelbeTor is the activity itself.
        assertEquals(a, shadowOf(a.webView).getJavascriptInterface("WelbeTor"));
        assertFalse(a.isFinishing());
    }

    @Test
    public void webUIOKHandsTheAccountToThePageWhichThenLoadsTheChannels() {
        BonatvLiveActivity a = open();
        a.webUIOK();
        idle();
        assertTrue(a.pageReady);
        String s = script(a);
        assertTrue(s, s.contains("PlayerCtx.apiInfo.host='" + stubs.StandInServer.ROOT + "';"));
        assertTrue(s, s.contains("PlayerCtx.apiInfo.cid='live';"));
        // The account handoff sets the page's API host and cid, then marks the user info ready and
        // loads the channels.
        assertTrue(s, s.endsWith("PlayerCtx.uinfo_ok=true;loadChannelsControl();updateUserInfo();"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Two seconds after the handoff the web view is fully opaque.
        assertEquals(1f, a.webView.getAlpha(), 0f);
    }

    @Test
    public void theChannelListFillsAndTheChosenChannelPlaysFullScreen() {
        BonatvLiveActivity a = playing();
        assertEquals(names.length, a.channelList.getAdapter().getCount());
        assertEquals(0, a.channelList.getCheckedItemPosition());
        // Playing a channel adds exactly one file to the player.
        assertEquals(1, a.p2pPlayer.fileCount());
        assertEquals(View.VISIBLE, a.p2pPlayer.getVisibility());
        assertTrue(a.isFullPlayback && a.isFullScreen);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, a.p2pPlayer.getLayoutParams().width);
        assertEquals(View.INVISIBLE, a.webView.getVisibility());
        // Once full screen, a channel that plays shows its number and name.
        a.playVideo(urls[1], "rtmfp://127.0.0.1:18321", true, names[1], "2", false);
        idle();
        assertEquals(1, a.p2pPlayer.fileCount());
        assertEquals("2", a.channelNoView.getText().toString());
        assertEquals(names[1], a.channelNameView.getText().toString());
    }

    @Test
    public void numberKeysPickAChannel() {
        BonatvLiveActivity a = playing();
        key(a, KeyEvent.KEYCODE_0);
        key(a, KeyEvent.KEYCODE_0);
        assertEquals("00", a.channelNoView.getText().toString());
        // The digits build "003", and channel number 3 is asked for by its zero-based list index,
        // 2.
        assertEquals("playByIndex(true, 2);", key(a, KeyEvent.KEYCODE_3));
    }

    @Test
    public void menuShowsAndHidesTheChannelList() {
        BonatvLiveActivity a = playing();
        View list = a.channelList.getTargetView();
        assertEquals(View.INVISIBLE, list.getVisibility());
        key(a, KeyEvent.KEYCODE_MENU);
        assertEquals(View.VISIBLE, list.getVisibility());
        key(a, KeyEvent.KEYCODE_MENU);
        assertEquals(View.INVISIBLE, list.getVisibility());
    }

    @Test
    public void upAndDownAskThePageForTheNextAndPreviousChannel() {
        BonatvLiveActivity a = playing();
        // Up asks for the next channel and down for the previous one, while in full screen.
        assertEquals("nextChannel()", key(a, KeyEvent.KEYCODE_DPAD_UP));
        assertEquals("preChannel()", key(a, KeyEvent.KEYCODE_DPAD_DOWN));
    }

    @Test
    public void backLeavesFullScreenThenThePageExitsThroughTheBridge() {
        BonatvLiveActivity a = playing();
        // The first back only leaves full screen and shows the page again; the second is passed to
        // the page as key code 27, the browser Escape code.
        key(a, KeyEvent.KEYCODE_BACK);
        assertFalse(a.isFullScreen);
        assertEquals(View.VISIBLE, a.webView.getVisibility());
        assertEquals("window.VMSUI.KN({'keyCode':27})", key(a, KeyEvent.KEYCODE_BACK));
        assertFalse(a.isFinishing());
        // The activity does not finish on back; it finishes only when the page calls exitApp.
        a.exitApp();
        idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void windowedKeysGoToThePageAsBrowserKeyCodes() {
        BonatvLiveActivity a = open();
        int[][] map = {{KeyEvent.KEYCODE_DPAD_LEFT, 37}, {KeyEvent.KEYCODE_DPAD_UP, 38},
                {KeyEvent.KEYCODE_DPAD_RIGHT, 39}, {KeyEvent.KEYCODE_DPAD_DOWN, 40},
                {KeyEvent.KEYCODE_DPAD_CENTER, 13}, {KeyEvent.KEYCODE_ENTER, 13}};
        for (int[] m : map) {
            // The keys map to browser key codes: the arrows to 37 to 40, and center and enter both
            // to 13.
            assertEquals("window.VMSUI.KN({'keyCode':" + m[1] + "})", key(a, m[0]));
        }
    }

    /**
     * Sends a single touch event at (10, 10) and returns whether the view consumed it.
     */
    private static boolean touch(View v, int action) {
        long t = SystemClock.uptimeMillis();
        return v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 10, 10, 0));
    }

    @Test
    public void aQuickTapAfterASlowOneReachesThePageWholeAsTheSlowOneDid() throws Exception {
        View page = open().webView;
        touch(page, MotionEvent.ACTION_DOWN);
        Thread.sleep(350);
        boolean up = touch(page, MotionEvent.ACTION_UP);
        Thread.sleep(100);
        // over 400 ms after the first down, so this down goes on to the page, and its up with it
        touch(page, MotionEvent.ACTION_DOWN);
        assertEquals(up, touch(page, MotionEvent.ACTION_UP));
    }

    /** The window's place for a web view of w x h: {width, height, x, y}. */
    private static int[] window(BonatvLiveActivity a, int w, int h) {
        // Robolectric's WebView takes no frame from layout; set it as the engine would.
        a.webView.setRight(w);
        a.webView.setBottom(h);
        a.layoutPlayer(false);
        AbsoluteLayout.LayoutParams p = (AbsoluteLayout.LayoutParams) a.p2pPlayer.getLayoutParams();
        return new int[] {p.width, p.height, p.x, p.y};
    }

    @Test
    public void layoutPlayerPlacesTheWindowOnThe1280By720GridScaledToTheScreen() {
        BonatvLiveActivity a = open();
        assertArrayEquals(new int[] {538, 299, 386, 36}, window(a, 1280, 720));
        // At 1920x1080 every value is 1.5 times the 1280x720 one: 538 to 807, 386 to 579, 36 to
        // 54, and 299 gives 448.5, which comes out as 449.
        assertArrayEquals(new int[] {807, 449, 579, 54}, window(a, 1920, 1080));
        // Upright, the longer side counts as the width.
        assertArrayEquals(new int[] {538, 299, 386, 36}, window(a, 720, 1280));
        assertFalse(a.isFullScreen);
        // Full screen fills the parent at the origin and sets isFullScreen.
        a.layoutPlayer(true);
        AbsoluteLayout.LayoutParams p = (AbsoluteLayout.LayoutParams) a.p2pPlayer.getLayoutParams();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, p.width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, p.height);
        assertEquals(0, p.x + p.y);
        assertTrue(a.isFullScreen);
    }

    @Test
    public void stopVideoHidesThePlayerAndAKeyClearsTheStopNotice() {
        BonatvLiveActivity a = playing();
        a.stopVideo();
        // Stopping the video hides the player and leaves full screen, and the page then shows the
        // stop notice.
        a.showStopVideoUI(true);
        idle();
        assertEquals(View.INVISIBLE, a.p2pPlayer.getVisibility());
        assertFalse(a.isFullScreen);
        assertEquals(View.VISIBLE, a.stopInfoView.getVisibility());
        // While the notice shows, any key, here A, asks the page to refresh its key time and hide
        // the notice.
        assertEquals("VMSUI.KN.updateKeyTime();showStopVideoUI(false);", key(a, KeyEvent.KEYCODE_A));
        a.showStopVideoUI(false);
        idle();
        assertEquals(View.INVISIBLE, a.stopInfoView.getVisibility());
    }

    @Test
    public void aPlayErrorShowsTheMessageAndStopsThePage() {
        BonatvLiveActivity a = playing();
        new app.vod.ui.LivePlayErrorListener(a).onPlayError(new Exception(), "x");
        // Error and end listeners each hand the page one call; note that this stopVideo has no
        // trailing semicolon, unlike the one sent on session loss.
        assertEquals("stopVideo()", script(a));
        new app.vod.ui.LivePlayEndListener(a).onCompletion();
        assertEquals("videoPlayEnd()", script(a));
    }

    @Test
    public void losingTheSessionStopsThePageAndShowsTheNotice() {
        BonatvLiveActivity a = playing();
        // Losing ownership of the session stops the page's video, marks the screen as activated
        // and shows the message dialog.
        a.authManager.ownershipListener.onOwnershipChanged(true);
        idle();
        assertEquals("stopVideo();", script(a));
        assertTrue(a.hasActivated);
        assertTrue(a.msgDialog.shown);
    }

    @Test
    public void theSettingsKeyAndThePageOpenTheirDialogs() {
        BonatvLiveActivity a = open();
        key(a, KeyEvent.KEYCODE_SETTINGS);
        assertTrue(a.settingsDialog.dialog.isShowing());
        a.settingsDialog.contentView.findViewById(R.id.btn_live_rtmfp).performClick();
        // The RTMFP button stores rtmfp_on as false, where an unset value reads as true.
        assertFalse(a.app.prefs.getBoolean("rtmfp_on", true));
        boolean outer = a.outerMode;
        a.settingsDialog.contentView.findViewById(R.id.btn_live_player_model).performClick();
        // After the player-mode button, inner_model holds the value outerMode had before the
        // click.
        assertEquals(outer, a.app.prefs.getBoolean("inner_model", outer));
        a.showReletDlg();
        idle();
        assertTrue(a.reletDialog.isShowing());
    }

    @Test
    public void anExpiredProductNeverPlays() throws Exception {
        // With an expired product the screen sends the user to login and finishes. A playVideo
        // arriving afterwards adds no file, and the player stays invisible.
        TestAccounts.storeExpired(RuntimeEnvironment.getApplication());
        BonatvLiveActivity a = open();
        Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(a.isFinishing());
        a.playVideo(urls[0], "rtmfp://127.0.0.1:18321", true, names[0], "1", false);
        idle();
        assertEquals(0, a.p2pPlayer.fileCount());
        assertEquals(View.INVISIBLE, a.p2pPlayer.getVisibility());
    }
}
