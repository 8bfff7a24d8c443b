/*
 * Plays a home video on the detail screen until its history holds more than 2 s of progress, then
 * leaves that screen and opens the history screen from the home's history button. The history must
 * list one cell with the video's name and its saved progress in minutes and seconds. Reopening
 * that cell must resume at or past the saved position sooner than playing from the start would
 * take. The start, home, click and run helpers come from the detail screen's tests.
 */
package com.torrozo;

import static com.torrozo.BonatvVODDetailActivityTest.click;
import static com.torrozo.BonatvVODDetailActivityTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import b00li.vms.listVideo.VodInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The history screen: what was played, with its progress, and reopening it where it stopped. */
@RunWith(RobolectricTestRunner.class)
public class BonatvVODHistoryActivityTest {
    private BonatvApplication app;

    @Before
    public void setUp() throws Exception {
        // start waits until the history database exists.
        app = BonatvVODDetailActivityTest.start();
    }

    @Test
    public void aPlayedVideoIsListedWithItsProgressAndReopensWhereItStopped() throws Exception {
        TestAccounts.store(app, 30);
        BonatvVODActivity home = BonatvVODDetailActivityTest.home();
        Intent intent = click(home, home.vodGrid, 0);
        VodInfo video = (VodInfo) intent.getSerializableExtra("info");
        ActivityController<BonatvVODDetailActivity> first = Robolectric.buildActivity(BonatvVODDetailActivity.class, intent).setup();
        // the screen reports the position every 3 s while it plays
        run(() -> app.playHistory.findHistory(first.get().vodLinkId).currentPosition > 2000);
        // The screen is left before the position is read, so the value read is the one stored on
        // leaving.
        first.pause().stop().destroy();
        long saved = app.playHistory.findHistory(first.get().vodLinkId).currentPosition;

        home.historyLayout.performClick();
        ActivityController<BonatvVODHistoryActivity> history =
                Robolectric.buildActivity(BonatvVODHistoryActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        BonatvVODHistoryActivity h = history.get();
        assertEquals(1, h.gridView.getAdapter().getCount());
        View cell = h.gridView.getViewByPosition(0);
        assertEquals(video.getName(), ((TextView) cell.findViewById(R.id.gv_tv_category_title)).getText().toString());
        // For saved = 125000 ms the arguments are 2 minutes and 5 seconds; both sides are compared
        // as plain text after Html.fromHtml.
        String progress = String.format(h.videoRecordText, saved / 60000, saved / 1000 % 60);
        assertEquals(Html.fromHtml(progress).toString(), ((TextView) cell.findViewById(R.id.tv_latest)).getText().toString());

        Intent again = click(h, h.gridView, 0);
        // Uptime is marked before the screen opens, so the elapsed time covers the whole load and
        // seek.
        long opened = SystemClock.uptimeMillis();
        BonatvVODDetailActivity d = Robolectric.buildActivity(BonatvVODDetailActivity.class, again).setup().get();
        run(() -> d.player.playing() && d.player.currentPosition() >= saved);
        // it got there by the seek, sooner than playing from the start would have
        assertTrue(d.player.currentPosition() >= saved);
        // Elapsed uptime below the saved milliseconds shows that the seek reached the position,
        // since playing from 0 to saved takes at least that long.
        assertTrue(SystemClock.uptimeMillis() - opened < saved);
    }
}
