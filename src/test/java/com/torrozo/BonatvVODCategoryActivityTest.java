package com.torrozo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import b00li.vms.VMSCoreService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The category screen as the home's nav opens it (Film: videos by tag). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class BonatvVODCategoryActivityTest {
    BonatvVODCategoryActivity cat;

    @Before
    public void setUp() throws Exception {
        cat = VodScreens.fromHomeNav(1, BonatvVODCategoryActivity.class);
    }

    String first() {
        return cat.vods.get(0).getName();
    }

    @Test
    public void showsTheFirstPagePagesOnAtTheEndAndReloadsForASortOrFilterRow() throws Exception {
        assertTrue(VodScreens.until(() -> cat.vods != null && cat.gridView.getChildCount() > 0));
        assertEquals("25", cat.totalText.getText().toString());
        assertEquals("1/4", cat.pageText.getText().toString());
        assertEquals("Long Night", first());
        // the grid stands at the end of the 20 items of page 1, so the last page follows
        assertTrue(VodScreens.until(() -> cat.vods.size() == 25));
        assertEquals(Integer.valueOf(2), cat.page.pageNo);
        assertEquals("Open Sea", cat.vods.get(24).getName());

        VodScreens.click(cat.listView, 1);
        assertTrue(VodScreens.until(() -> cat.vods.size() > 0 && first().equals("Desert Wind")));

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
        VodScreens.press(cat, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(cat.listView.getCount() - 1, cat.listView.getSelectedItemPosition());
        assertTrue(cat.listView.hasFocus());
        VodScreens.press(cat, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(0, cat.listView.getSelectedItemPosition());
        assertTrue(cat.listView.hasFocus());
    }

    @Test
    public void thePageIndicatorCountsTenItemsAPageOfTwiceThePageCount() {
        cat.page = new VMSCoreService.Page(20, 1);
        cat.page.pageCount = 3;
        BonatvVODCategoryActivity.updatePageIndicator(cat, 0);
        assertEquals("1/6", cat.pageText.getText().toString());
        BonatvVODCategoryActivity.updatePageIndicator(cat, 25);
        assertEquals("3/6", cat.pageText.getText().toString());
    }
}
