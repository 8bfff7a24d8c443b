package com.torrozo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import app.license.LicenseManager.AccountInfo;

import b00li.vms.VMSCoreService;
import b00li.vms.listVideo.VodInfo;
import b00li.widget.CustomGridView;

import com.torrozo.user.LoginActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The detail screen, opened from the home and category screens as the app opens it. */
@RunWith(RobolectricTestRunner.class)
public class BonatvVODDetailActivityTest {
    private BonatvApplication app;

    @Before
    public void setUp() throws Exception {
        app = start();
    }

    /** Starts the app with the stand-in server and a fresh VMS client, and waits for its history database. */
    static BonatvApplication start() throws Exception {
        AppHost.start();
        VMSCoreService.vmsCore = null;
        BonatvApplication app = (BonatvApplication) RuntimeEnvironment.getApplication();
        run(() -> app.playHistory.database != null);
        return app;
    }

    /** Runs the main looper (20 ms of its clock per step) until done or about 6 s of it passed. */
    static void run(BooleanSupplier done) throws InterruptedException {
        run(done, 300);
    }

    static void run(BooleanSupplier done, int steps) throws InterruptedException {
        run(done, steps, 20);
    }

    static void run(BooleanSupplier done, int steps, int clockMs) throws InterruptedException {
        for (int i = 0; i < steps && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(clockMs));
        }
    }

    /** Clicks a cell of a grid once it has items and returns the screen the click starts. */
    static Intent click(Activity screen, CustomGridView grid, int position) throws InterruptedException {
        run(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > position);
        grid.performItemClick(grid.getViewByPosition(position), position, position);
        return shadowOf(screen).getNextStartedActivity();
    }

    /** The home screen once its hot videos came in. */
    static BonatvVODActivity home() throws InterruptedException {
        BonatvVODActivity home = Robolectric.buildActivity(BonatvVODActivity.class).setup().get();
        run(() -> home.vodGrid != null);
        return home;
    }

    /** Home, its nav entry for the category, then the category's first playlist. */
    static Intent fromCategory(int nav) throws InterruptedException {
        BonatvVODActivity home = Robolectric.buildActivity(BonatvVODActivity.class).setup().get();
        View row = home.navList.getAdapter().getView(nav, null, home.navList);
        home.navList.performItemClick(row, nav, nav);
        Intent open = shadowOf(home).getNextStartedActivity();
        BonatvVODCategoryActivity category = Robolectric.buildActivity(BonatvVODCategoryActivity.class, open).setup().get();
        return click(category, category.gridView, 0);
    }

    private ActivityController<BonatvVODDetailActivity> shown;

    /** Opens the detail screen and runs it until it plays with its grid (and float list) filled, or finishes. */
    BonatvVODDetailActivity open(Intent intent) throws InterruptedException {
        shown = Robolectric.buildActivity(BonatvVODDetailActivity.class, intent).setup();
        BonatvVODDetailActivity d = shown.get();
        run(() -> d.isFinishing() || d.player.playing() && d.episodesGrid.getAdapter() != null
                && (d.type != 2 || d.floatEpisodesList.getChildCount() > 0));
        return d;
    }

    /** Leaves the screen as the user does (it finishes itself in onStop). */
    void close() {
        shown.pause().stop().destroy();
    }

    static String playing(BonatvVODDetailActivity d) {
        return d.player._items.get(0).url;
    }

    static String url(BonatvVODDetailActivity d, int index) {
        return d.vodHost + d.vodList.get(index).getPlaypath() + ".json?type=vod";
    }

    static Intent video() {
        VodInfo video = new VodInfo();
        video.setId("f01");
        video.setLinkId("fl01");
        video.setName("Red River");
        video.setVodType("video");
        video.setPlaypath("/vod/film01");
        return new Intent(RuntimeEnvironment.getApplication(), BonatvVODDetailActivity.class)
                .putExtra("type", 1).putExtra("info", video).putExtra("nav", "Home");
    }

    @Test
    public void aVideoFromTheHomeShowsItsDetailsAndRelatedVideosAndPlaysIt() throws Exception {
        TestAccounts.store(app, 30);
        BonatvVODActivity home = home();
        Intent intent = click(home, home.vodGrid, 0);
        VodInfo video = (VodInfo) intent.getSerializableExtra("info");

        BonatvVODDetailActivity d = open(intent);
        assertEquals(video.getName(), d.titleView.getText().toString());
        assertEquals(app.getString(R.string.vod_home_page_nav), d.categoryView.getText().toString());
        assertTrue(d.episodesGrid.getAdapter().getCount() > 0);
        VodInfo related = (VodInfo) d.episodesGrid.getAdapter().getItem(0);
        assertTrue(related.getTags().contains(app.getResources().getStringArray(R.array.nav_list_item_name)[1]));
        assertTrue(d.player.playing());
        assertEquals(d.vodHost + video.getPlaypath() + ".json?type=vod", playing(d));
        assertNotNull(app.playHistory.findHistory(d.vodLinkId));

        // a related video picked in the grid plays and keeps its progress under its link id
        d.episodesGrid.performItemClick(d.episodesGrid.getViewByPosition(0), 0, 0);
        assertEquals(d.vodHost + related.getPlaypath() + ".json?type=vod", playing(d));
        run(() -> app.playHistory.findHistory(related.getLinkId()).currentPosition > 0, 1000, 10);
        assertTrue(app.playHistory.findHistory(related.getLinkId()).currentPosition > 0);
    }

    @Test
    public void aPlaylistPlaysItsFirstEpisodeAndPickedEpisodesStayPlayedAfterReopening() throws Exception {
        TestAccounts.store(app, 30);
        Intent intent = fromCategory(2);
        BonatvVODDetailActivity d = open(intent);
        int count = d.vodList.size();
        assertEquals(count, d.episodesGrid.getAdapter().getCount());
        assertEquals(count, d.floatEpisodesList.adapter.getItemCount());
        assertEquals(0, d.currentEpisodeIndex);
        assertEquals(url(d, 0), playing(d));
        // the float row of the current episode shows its number and its selected mark
        android.view.ViewGroup row = (android.view.ViewGroup) d.floatEpisodesList.findViewHolderForLayoutPosition(0).itemView;
        assertEquals(String.valueOf(d.vodList.get(0).getNo()), ((TextView) row.getChildAt(0)).getText().toString());
        assertEquals(View.VISIBLE, row.getChildAt(1).getVisibility());

        // one episode picked in the grid, one in the floating list
        d.episodesGrid.performItemClick(d.episodesGrid.getViewByPosition(2), 2, 2);
        int gridPick = d.vodList.get(2).getNo();
        assertEquals(2, d.currentEpisodeIndex);
        assertEquals(url(d, 2), playing(d));
        d.floatEpisodesList.findViewHolderForLayoutPosition(1).itemView.performClick();
        int floatPick = d.vodList.get(1).getNo();
        assertEquals(1, d.currentEpisodeIndex);
        assertTrue(app.playHistory.isPlayed(d.playlistId, gridPick));
        assertTrue(app.playHistory.isPlayed(d.playlistId, floatPick));
        run(() -> app.playHistory.findHistory(d.playlistId).currentEpisode == floatPick);
        close();

        BonatvVODDetailActivity again = open(intent);
        assertTrue(BonatvVODDetailActivity.isEpisodePlayed(again, gridPick));
        assertTrue(BonatvVODDetailActivity.isEpisodePlayed(again, floatPick));
        assertEquals(1, again.currentEpisodeIndex);
    }

    @Test
    public void categoryEightStartsAtTheLastEpisodeAndAFinishedOneMovesUpMarkedPlayed() throws Exception {
        TestAccounts.store(app, 30);
        BonatvVODDetailActivity d = open(fromCategory(8));
        int last = d.vodList.size() - 1;
        assertEquals(last, d.currentEpisodeIndex);
        assertEquals(url(d, last), playing(d));

        // the stand-in's clips last 10 s, then the stream stalls and the player declares the end;
        // the finished episode hands on to the one above it, within the 30 s before the licence
        // refresh
        int next = d.vodList.get(last - 1).getNo();
        run(() -> d.currentEpisodeIndex == last - 1, 1500, 10);
        assertEquals(url(d, last - 1), playing(d));
        assertTrue(BonatvVODDetailActivity.isEpisodePlayed(d, next));
        assertTrue(app.playHistory.isPlayed(d.playlistId, next));
        assertEquals(next, app.playHistory.findHistory(d.playlistId).currentEpisode);
    }

    @Test
    public void aTrialAccountGetsTheLicenceMessageInsteadOfPlayback() throws Exception {
        AccountInfo trial = TestAccounts.account(30);
        trial.productConfig.put("trial", true);
        TestAccounts.save(app, trial);
        BonatvVODDetailActivity d = open(video());
        assertTrue(d.dialog.dialog.isShowing());
        TextView text = (TextView) d.dialog.contentView.findViewById(R.id.dialog_msg_text);
        assertEquals(app.getString(R.string.vod_detail_play_no_license_text), text.getText().toString());
        assertEquals(0, d.player.fileCount());
    }

    @Test
    public void anExpiredOrMissingAccountNeverReachesPlayback() throws Exception {
        TestAccounts.storeExpired(app);
        BonatvVODDetailActivity d = open(video());
        assertTrue(d.isFinishing());
        assertEquals(0, d.player.fileCount());
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        app.authManager.clearAccount();
        app.vmsService = null;
        BonatvVODDetailActivity none = open(video());
        assertTrue(none.isFinishing());
        assertEquals(0, none.player.fileCount());
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void fourIdleHoursStopAPlaylistAfterAMinuteOfNotice() throws Exception {
        TestAccounts.store(app, 30);
        BonatvVODDetailActivity d = open(fromCategory(2));
        d.lastActionTime = System.currentTimeMillis() - 14350 * 1000L;
        d.checkPlayTimeout();
        assertEquals(View.VISIBLE, d.stopInfoText.getVisibility());
        assertTrue(d.player.playing());
        // a key clears the notice and restarts the idle clock
        d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(View.INVISIBLE, d.stopInfoText.getVisibility());

        d.lastActionTime = System.currentTimeMillis() - 14401 * 1000L;
        d.checkPlayTimeout();
        assertFalse(d.player.playing());

        // once the screen is left, its minute check runs no more
        close();
        d.lastActionTime = System.currentTimeMillis() - 14350 * 1000L;
        run(() -> false, 1, 61000);
        assertEquals(View.INVISIBLE, d.stopInfoText.getVisibility());
    }

    @Test
    public void aVideoStillPlaysWhenTheProductBuildsNoVmsClient() throws Exception {
        // a product without its VMS uid builds no VMS client
        AccountInfo info = TestAccounts.account(30);
        info.productConfig.remove("vms_uid");
        TestAccounts.save(app, info);
        BonatvVODDetailActivity d = open(video());
        assertEquals(info.productConfig.getString("vms_vod_host") + "/vod/film01.json?type=vod", playing(d));
    }
}
