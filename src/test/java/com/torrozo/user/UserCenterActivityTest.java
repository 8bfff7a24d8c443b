/*
 * Before each test it stores an account with 30 days left and builds UserCenterActivity. The first
 * test checks the serial, the live and VOD days left, and the version text. The second clicks the
 * reset and diagnose actions and checks which screen each starts. It then flips two switches and
 * checks their stored values, and finally logs out and checks that the account is gone, that the
 * login screen is started with the cid, and that this screen finishes.
 */
package com.torrozo.user;

import android.content.Intent;

import com.torrozo.AppHost;
import com.torrozo.BonatvApplication;
import com.torrozo.TestAccounts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UserCenterActivityTest {
    /**
     * This is cast to BonatvApplication so the test can read prefs and authManager.
     */
    private BonatvApplication app;
    private UserCenterActivity center;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        app = (BonatvApplication) RuntimeEnvironment.getApplication();
        TestAccounts.store(app, 30);
        center = Robolectric.buildActivity(UserCenterActivity.class).setup().get();
    }

    @Test
    public void showsSerialDaysLeftAndVersion() {
        assertEquals(TestAccounts.CID, center.snText.getText().toString());
        // The expiry is 30 days plus 3600 s away, and both remaining-days fields show 30.
        assertEquals("30", center.liveRemainText.getText().toString());
        assertEquals("30", center.vodRemainText.getText().toString());
        assertEquals("V 1.1", center.appVerText.getText().toString());
    }

    @Test
    public void actionsOpenTheirScreensSaveSwitchesAndLogOut() {
        center.resetButton.performClick();
        assertEquals(ResetPasswdActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        center.diagnoseLayout.performClick();
        assertEquals(DiagnoseActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // One click on each row flips its stored boolean.
        center.playerModelLayout.performClick();
        center.rtmfpSwitchLayout.performClick();
        // The defaults passed here are the opposite of the expected values, so a missing key would
        // fail the check.
        assertTrue(app.prefs.getBoolean("inner_model", false));
        assertTrue(!app.prefs.getBoolean("rtmfp_on", true));

        center.logoutButton.performClick();
        // Logging out removes the stored account, so loadAccountInfo returns null.
        assertNull(app.authManager.loadAccountInfo());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The login screen is given the cid of the account that was logged out.
        assertEquals(TestAccounts.CID, next.getStringExtra("cid"));
        assertTrue(center.isFinishing());
    }
}
