/*
 * Drives the search screen reached through row 9 of the home's nav on a 1280x720 landscape screen.
 * Keys are typed by clicking the keypad cell at the index each character has in the keypad's key
 * map. The main looper's clock is then advanced to fire the search timer, and result names are
 * read back from the result list. The tests check that a search runs only once three seconds have
 * passed after the last key, that the picked type narrows the next search, that the clear buttons
 * edit the text, and that left and right wrap at the ends of keypad rows.
 */
package com.torrozo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import b00li.vms.listPlaylist.PlaylistInfo;
import b00li.widget.CustomGridView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The search screen as the home's nav opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class BonatvSearchVideosActivityTest {
    /**
     * Rebuilt by setUp for each test.
     */
    BonatvSearchVideosActivity search;

    @Before
    public void setUp() throws Exception {
        search = VodScreens.fromHomeNav(9, BonatvSearchVideosActivity.class);
        // Waits for more than 30 keypad cells so that type() can click any key it needs, and fails
        // here if the keypad never fills.
        assertTrue(VodScreens.until(() -> search.keyPad.keypadGrid.getChildCount() > 30));
    }

    void type(String keys) {
        // Characters are matched to keyMap entries by their one-character String, so a key only
        // matches an entry of the same case.
        List<String> map = Arrays.asList(search.keyPad.keyMap);
        for (char c : keys.toCharArray()) {
            VodScreens.click(search.keyPad.keypadGrid, map.indexOf(String.valueOf(c)));
        }
    }

    /** Lets the 3 s of the search timer pass and waits for the list. */
    void waitForSearch() throws Exception {
        // Moves the looper clock 3 s ahead without waiting in real time, so the search posted
        // after the last key becomes due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The loading view leaving VISIBLE marks the list as filled.
        assertTrue(VodScreens.until(() -> search.loadingView.getVisibility() != View.VISIBLE));
    }

    List<String> results() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < search.resultList.getCount(); i++) {
            // Each row is cast to PlaylistInfo, so every result row must hold one.
            names.add(((PlaylistInfo) search.resultList.getItemAtPosition(i)).getName());
        }
        return names;
    }

    @Test
    public void searchesThreeSecondsAfterTheLastKeyNarrowsByTypeAndClears() throws Exception {
        type("HARB");
        assertEquals("HARB", search.searchWidget.searchValueView.getText().toString());
        // At 2.9 s after the last key no search has run yet, so displayList is still null; the 3 s
        // in waitForSearch then take the clock past the mark.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(search.displayList);
        waitForSearch();
        assertEquals(Arrays.asList("Harbor Days", "Cold Harbor", "Silent Harbor", "Harbor Days 6", "Harbor Days 5",
                "Harbor Days 4", "Harbor Days 3", "Harbor Days 2", "Harbor Days 1"), results());

        // the spinner reports the row picked in its dropdown (row 2: playlists); the next search uses it
        search.typeDropdown.onItemSelected(search.typeDropdown,
                search.typeDropdown.getAdapter().getView(2, null, search.typeDropdown), 2, 2);
        // With the playlists type and one character fewer, "HAR" gives a single result.
        search.clearOneButton.performClick();
        assertEquals("HAR", search.searchWidget.searchValueView.getText().toString());
        waitForSearch();
        assertEquals(Arrays.asList("Harbor Days"), results());

        // Clearing all the text still runs a search, and that search leaves the list with no rows.
        search.clearAllButton.performClick();
        assertEquals("", search.searchWidget.searchValueView.getText().toString());
        waitForSearch();
        assertEquals(0, search.resultList.getCount());
    }

    @Test
    public void backspaceBeforeAnyResultEmptiesTheText() throws Exception {
        // A backspace that comes before the 3 s have passed empties the text, and no search has
        // run.
        type("Q");
        search.clearOneButton.performClick();
        assertEquals("", search.searchWidget.searchValueView.getText().toString());
        assertNull(search.displayList);
    }

    @Test
    public void leftAndRightWrapAcrossTheKeypadsRowEnds() {
        CustomGridView grid = search.keyPad.keypadGrid;
        grid.requestFocus();
        // Cell 5 ends a row and cell 6 starts the next, so right and left here cross a row end.
        grid.setSelection(5);
        VodScreens.press(search, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(6, grid.getSelectedItemPosition());
        VodScreens.press(search, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(5, grid.getSelectedItemPosition());
        // inside a row the grid moves by itself
        VodScreens.press(search, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(4, grid.getSelectedItemPosition());
        // Focus stays on the keypad grid through the moves.
        assertTrue(grid.hasFocus());
    }
}
