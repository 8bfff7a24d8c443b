/*
 * Robolectric tests of HistoryDatabase, each starting from a store opened in open(). They check
 * the row and page counts, that rows not accessed for over thirty days are pruned when the store
 * is opened again, the per-id list of played episodes, and that a progress update with zeros keeps
 * the last positive values.
 */
package app.history.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;


import b00li.vms.listVideo.VodInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The rules of the play-history store: paging, pruning, played episodes, progress. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HistoryDatabaseTest {
    private HistoryDatabase db;

    @Before
    public void open() {
        db = new HistoryDatabase(RuntimeEnvironment.getApplication());
        // run() opens the store, and the tests read total and pageCount only after it.
        db.run();
    }

    /**
     * Builds a minimal video row whose name and play path come from the id, e.g. "v3" gives "name
     * v3" and "/p/v3".
     */
    private static VodInfo video(String id) {
        VodInfo vi = new VodInfo();
        vi.setId(id);
        vi.setName("name " + id);
        vi.setPlaypath("/p/" + id);
        vi.setVodType("video");
        return vi;
    }

    @Test
    public void pagesCountTwentyRowsEachAndAnEmptyStoreHasOnePage() {
        // An empty store still reports one page.
        assertEquals(1, db.pageCount);
        for (int i = 0; i < 45; i++) db.saveHistory(video("v" + i));
        assertEquals(45, db.total);
        // 45 rows at twenty per page split as 20 + 20 + 5, which is three pages.
        assertEquals(3, db.pageCount);
        // saving a known id again updates its row rather than adding one
        db.saveHistory(video("v3"));
        assertEquals(45, db.total);
        // an entry with a link id is stored under it, and found there again
        VodInfo linked = video("f1");
        linked.setLinkId("fl1");
        assertTrue(db.saveHistory(linked));
        assertTrue(db.saveHistory(linked));
        // Saving the linked entry twice adds only one row, taking the count from 45 to 46.
        assertEquals(46, db.total);
    }

    @Test
    public void rowsUnseenForThirtyDaysArePrunedOnOpen() {
        db.saveHistory(video("old"));
        db.saveHistory(video("new"));
        long day = 24L * 60 * 60 * 1000;
        // The third argument sets the last-access time, moving "old" 31 days back and "new" 29
        // days back, one on each side of the thirty-day cut.
        db.updateThumbnail("old", null, System.currentTimeMillis() - 31 * day);
        db.updateThumbnail("new", null, System.currentTimeMillis() - 29 * day);
        db.close();

        // Pruning is expected when a fresh instance opens, so the check runs on a new
        // HistoryDatabase after close.
        HistoryDatabase reopened = new HistoryDatabase(RuntimeEnvironment.getApplication());
        reopened.run();
        assertNull(reopened.findHistory("old"));
        assertEquals("new", reopened.findHistory("new").id);
        assertEquals(1, reopened.total);
    }

    @Test
    public void playedEpisodesAreKeptPerIdWithoutDuplicates() {
        assertFalse(db.isPlayed("pl", 1));
        assertTrue(db.addPlayedEpisode("pl", 1));
        assertTrue(db.addPlayedEpisode("pl", 3));
        // Adding episode 3 again still returns true, but the stored list keeps a single 3.
        assertTrue(db.addPlayedEpisode("pl", 3));
        assertTrue(db.isPlayed("pl", 1));
        assertTrue(db.isPlayed("pl", 3));
        assertFalse(db.isPlayed("pl", 2));
        assertFalse(db.isPlayed("other", 1));
        // Reads the play_status table directly to see the comma-joined episode list for "pl".
        android.database.Cursor c = db.database.query("play_status", null, "id = ?", new String[]{"pl"}, null, null, null);
        c.moveToFirst();
        assertEquals("1,3", c.getString(c.getColumnIndexOrThrow("episodes_nos")));
        c.close();
    }

    @Test
    public void progressKeepsItsLastPositiveValues() {
        VodInfo pl = video("pl");
        pl.setVodType("playlist");
        pl.setCurrentEpisode(1);
        db.saveHistory(pl);
        db.updateProgress("pl", 4, 5, 61000L);
        // A call with all zeros must not clear the episodes and position set by the call before
        // it.
        db.updateProgress("pl", 0, 0, 0L);

        HistoryDatabase.HistoryEntry e = db.findHistory("pl");
        assertEquals(4, e.lastEpisode);
        assertEquals(5, e.currentEpisode);
        assertEquals(61000L, e.currentPosition);
        assertNull(db.findHistory("none"));
    }
}
