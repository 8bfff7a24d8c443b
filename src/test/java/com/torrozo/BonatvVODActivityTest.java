/*
 * Runs the VOD home with an account stored through TestAccounts and checks what it shows and
 * opens. The hot-video grid must show six named cells; clicking a cell, the history and user
 * buttons, or a nav row starts the matching screen with its extras. The marquee takes its text
 * from the product config. The expiry prompt is tested by writing an expiry time into the stored
 * account info and by setting or removing two preference keys that record earlier prompts. The
 * last test checks that a home opened after a failed VMS start takes the application's service
 * once the account changes.
 */
package com.torrozo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import app.license.LicenseManager;
import b00li.vms.listPlaylist.PlaylistInfo;
import com.torrozo.user.UserCenterActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The VOD home with a stored account and the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class BonatvVODActivityTest {
    BonatvVODActivity home;

    @Before
    public void setUp() throws Exception {
        // The host starts and the account is stored before setupActivity, so the home is created
        // with both already in place.
        AppHost.start();
        TestAccounts.store(RuntimeEnvironment.getApplication(), 300);
        home = Robolectric.setupActivity(BonatvVODActivity.class);
    }

    @Test
    public void listsTheHotVideosWhoseItemsTheNavAndTheButtonsOpenTheirScreens() throws Exception {
        // vodGrid is checked for null first, because the wait can begin before the grid has been
        // set.
        assertTrue(VodScreens.until(() -> home.vodGrid != null && home.vodGrid.getChildCount() == 6));
        List<String> names = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            // The expected list has exactly one name per cell, so each of the six cells must show
            // its name as its only text.
            names.addAll(VodScreens.texts(home.vodGrid.getChildAt(i)));
        }
        assertEquals(Arrays.asList("Iron Gate", "Silent Harbor", "Blue Moon", "Red River", "Harbor Days", "City Watch"), names);

        // Cell 4, "Harbor Days", opens the detail screen as type 2 with a PlaylistInfo whose link
        // id is pl01.
        VodScreens.click(home.vodGrid, 4);
        Intent detail = shadowOf(home).getNextStartedActivity();
        assertEquals(BonatvVODDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(2, detail.getIntExtra("type", 0));
        assertEquals("pl01", ((PlaylistInfo) detail.getSerializableExtra("info")).getLinkId());
        home.historyLayout.performClick();
        assertEquals(BonatvVODHistoryActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.userInfoLayout.performClick();
        assertEquals(UserCenterActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // Nav row 1 opens the category screen with the keyword "Film" and the cid "1".
        VodScreens.click(home.navList, 1);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(BonatvVODCategoryActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Film", next.getStringExtra("boratv.keyword"));
        assertEquals("1", next.getStringExtra("boratv.cid"));
    }

    @Test
    public void theMarqueeShowsTheProductsMarqueeText() throws Exception {
        // Lets 15 s of the looper clock pass so that delayed work can set the marquee text before
        // it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals(home.app.authManager.loadAccountInfo().productConfig.getString("vms_marquee_text"),
                home.marqueeView.getText().toString());
    }

    /** Sets the product's expiry to days (+1 h) from now and asks for the prompt; the days shown, or null. */
    String prompt(int days) throws Exception {
        LicenseManager lm = home.app.authManager;
        LicenseManager.AccountInfo info = lm.loadAccountInfo();
        // expire is in seconds, so getTime2 is divided by 1000 and then days*86400 plus 3600 is
        // added. For days = 20 this is now plus 1,731,600 s. The extra hour keeps the time left
        // above 20 whole days, so "20" is the count expected.
        info.findProductByCid().expire = lm.serverClock.getTime2() / 1000 + days * 86400L + 3600;
        lm.saveAccountInfo(info);
        // Dialogs are counted before the call, and an unchanged count means no prompt, which
        // returns null.
        int shown = ShadowDialog.getShownDialogs().size();
        home.showExpirationPrompt();
        if (ShadowDialog.getShownDialogs().size() == shown) {
            return null;
        }
        Dialog d = ShadowDialog.getLatestDialog();
        return ((TextView) d.findViewById(R.id.tv_days)).getText().toString();
    }

    @Test
    public void expiryPromptsOnceADayInTheLastWeekAndOnceWithinThirtyDays() throws Exception {
        // Both keys are removed so that no earlier prompt counts.
        home.app.prefsEditor.remove("share_preference_7_day_last_show_time").remove("share_preference_30_day_showed").commit();
        // At 45 days there is no prompt. At 20 the prompt shows once and never again, and at 5 it
        // shows once and not a second time on the same day.
        assertEquals(null, prompt(45));
        assertEquals("20", prompt(20));
        assertEquals(null, prompt(20));
        assertEquals("5", prompt(5));
        assertEquals(null, prompt(5));
        // Moving the last-show time back one day lets the last-week prompt show again.
        home.app.prefsEditor.putLong("share_preference_7_day_last_show_time", System.currentTimeMillis() - 86400000L).commit();
        assertEquals("3", prompt(3));
        home.app.prefsEditor.putLong("share_preference_7_day_last_show_time", System.currentTimeMillis() - 86400000L).commit();
        // At 0 days there is no prompt, even with the last one a day old.
        assertEquals(null, prompt(0));
    }

    @Test
    public void anAccountChangeAfterAFailedVmsStartTakesTheService() throws Exception {
        LicenseManager lm = home.app.authManager;
        LicenseManager.AccountInfo info = lm.loadAccountInfo();
        // Without vms_referer the home's VMS start fails.
        info.productConfig.remove("vms_referer");
        TestAccounts.save(home, info);
        lm.changeListener = null; // as home's onPause leaves it when the next home opens
        BonatvVODActivity next = Robolectric.setupActivity(BonatvVODActivity.class);
        // Saving a full account notifies the new home; after the looper idles, that home holds the
        // same service instance as the application.
        lm.saveAccountInfo(TestAccounts.account(300));
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(home.app.vmsService, next.vmsService);
    }
}
