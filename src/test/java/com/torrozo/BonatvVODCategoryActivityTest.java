/*
 * Exercises the category screen opened from row 1 of the home's nav, which lists Film videos by
 * tag. The tests cover loading the first page, paging on when the grid reaches its end, and the
 * sort and filter rows of the side list that reload the grid. They also cover wrapping with up and
 * down in that list, the arithmetic of the page indicator, and asking again for a page whose
 * append failed. The remaining tests check the score on a reused grid cell and the row highlight
 * after the list scrolled on a smaller xhdpi screen.
 */
package com.torrozo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;

import app.vod.ui.VodCategoryAdapter;
import app.vod.ui.VodGridAdapter;
import b00li.vms.VMSCoreService;
import b00li.vms.listVideo.VodInfo;
import b00li.widget.CustomGridView;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The category screen as the home's nav opens it (Film: videos by tag). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class BonatvVODCategoryActivityTest {
    /**
     * Opened by setUp for each test through the home's nav.
     */
    BonatvVODCategoryActivity cat;

    @Before
    public void setUp() throws Exception {
        cat = VodScreens.fromHomeNav(1, BonatvVODCategoryActivity.class);
    }

    String first() {
        // Needs vods to be non-null and non-empty.
        return cat.vods.get(0).getName();
    }

    @Test
    public void showsTheFirstPagePagesOnAtTheEndAndReloadsForASortOrFilterRow() throws Exception {
        assertTrue(VodScreens.until(() -> cat.vods != null && cat.gridView.getChildCount() > 0));
        // There are 25 items in pages of 20, so pageCount is 2 and the indicator counts 2*2 = 4
        // pages of ten; position 0 shows "1/4".
        assertEquals("25", cat.totalText.getText().toString());
        assertEquals("1/4", cat.pageText.getText().toString());
        assertEquals("Long Night", first());
        // the grid stands at the end of the 20 items of page 1, so the last page follows
        assertTrue(VodScreens.until(() -> cat.vods.size() == 25));
        // The second and last page has been appended, which brings the total to 25, ending with
        // "Open Sea".
        assertEquals(Integer.valueOf(2), cat.page.pageNo);
        assertEquals("Open Sea", cat.vods.get(24).getName());

        // Row 1 reloads the grid in another order, which then starts with "Desert Wind".
        VodScreens.click(cat.listView, 1);
        assertTrue(VodScreens.until(() -> cat.vods.size() > 0 && first().equals("Desert Wind")));

        // Row 2 filters by the tag Action: six videos, each carrying the tag, and lastCid set to
        // "Action".
        VodScreens.click(cat.listView, 2);
        assertTrue(VodScreens.until(() -> cat.vods.size() == 6));
        for (int i = 0; i < 6; i++) {
            assertTrue(cat.vods.get(i).getTags().contains("Action"));
        }
        assertEquals("Action", cat.lastCid);
    }

    @Test
    public void upOnTheListsFirstRowWrapsToTheLastAndDownBackWithTheFocusKept() throws Exception {
        assertTrue(VodScreens.until(() -> cat.listView.getChildCount() > 1));
        cat.listView.requestFocus();
        // Up from row 0 selects the last row, and down from there goes back to row 0, with focus
        // kept on the list both times.
        VodScreens.press(cat, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(cat.listView.getCount() - 1, cat.listView.getSelectedItemPosition());
        assertTrue(cat.listView.hasFocus());
        VodScreens.press(cat, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(0, cat.listView.getSelectedItemPosition());
        assertTrue(cat.listView.hasFocus());
    }

    @Test
    public void thePageIndicatorCountsTenItemsAPageOfTwiceThePageCount() {
        // Page size 20, pageNo 1, pageCount 3: the indicator total is 2*3 = 6, and its page is
        // position/10 + 1. Position 0 gives 1/6; position 25 gives 25/10 + 1 = 3, so 3/6.
        cat.page = new VMSCoreService.Page(20, 1);
        cat.page.pageCount = 3;
        BonatvVODCategoryActivity.updatePageIndicator(cat, 0);
        assertEquals("1/6", cat.pageText.getText().toString());
        BonatvVODCategoryActivity.updatePageIndicator(cat, 25);
        assertEquals("3/6", cat.pageText.getText().toString());
    }

    @Test
    public void anAppendThatFailsOnceAsksForTheSamePageAgain() throws Exception {
        assertTrue(VodScreens.until(() -> cat.vods != null && cat.vods.size() == 25));
        VMSCoreService s = cat.service;
        // Swaps in a subclass built from the fields of the current service, so that every call
        // except the first search for page 2 goes through to it unchanged.
        cat.service = new VMSCoreService(s._uid, s._playhost, s._referer, s._rtmfpHost, s._vodUid, s._vodhost, s._vodRtmfpHost) {
            boolean failed;

            @Override
            public void searchVideos(String keyword, int priority, String sort, IOnListVideosCallBack callBack, Page page) {
                // The first request for page 2 gets onError and nothing else; the failed flag lets
                // each later call pass.
                if (page.pageNo == 2 && !failed) {
                    failed = true;
                    callBack.onError(new Error("HTTP 500"));
                    return;
                }
                super.searchVideos(keyword, priority, sort, callBack, page);
            }
        };
        // the Latest row reloads page 1, then the grid pages on
        VodScreens.click(cat.listView, 0);
        // Getting back to 25 items means page 2 was requested again after it failed.
        assertTrue(VodScreens.until(() -> cat.vods.size() == 25));
    }

    @Test
    public void aCellReusedAfterAnUnratedItemShowsTheNextItemsScore() throws Exception {
        assertTrue(VodScreens.until(() -> cat.vods != null && cat.vods.size() > 1));
        // Item 0 becomes unrated, and playlists is rebuilt from vods so that both adapters see the
        // same items.
        cat.vods.get(0).setRate(0);
        cat.playlists = new ArrayList<>();
        for (VodInfo v : cat.vods) {
            cat.playlists.add(v.toPlayListInfo());
        }
        for (CustomGridView.DataSource cells : new CustomGridView.DataSource[] {new VodGridAdapter(cat), new VodCategoryAdapter(cat)}) {
            // The inner createView builds item 0's cell with no view to reuse. The outer call
            // reuses that cell for item 1, which has a score, so tv_score must be visible again.
            View cell = cells.createView(cells.createView(null, 0, null), 1, null);
            assertEquals(View.VISIBLE, cell.findViewById(R.id.tv_score).getVisibility());
        }
    }

    /** On a 720p screen at xhdpi the sort and filter list scrolls. */
    @Test
    @Config(qualifiers = "w640dp-h360dp-land-xhdpi")
    public void aRowClickedAfterTheHighlightedRowScrolledAwayTakesTheHighlight() throws Exception {
        // Selecting row 5 scrolls the list until its first visible row is past row 0.
        cat.listView.setSelection(5);
        assertTrue(VodScreens.until(() -> cat.listView.getFirstVisiblePosition() > 0));
        // Row 5 is clicked, the list goes back to the top, and then row 2 is clicked. Row 2 must
        // hold the highlight background, and lastCid must be "Action".
        VodScreens.click(cat.listView, 5);
        cat.listView.setSelection(0);
        assertTrue(VodScreens.until(() -> cat.listView.getFirstVisiblePosition() == 0));
        VodScreens.click(cat.listView, 2);
        assertEquals("Action", cat.lastCid);
        assertNotNull(cat.listView.getChildAt(2).getBackground());
    }
}
