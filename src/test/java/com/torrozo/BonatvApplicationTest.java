/*
 * Tests the application's account handling against LicenceStandIn, which keeps every request path
 * it received. The refresh loop runs on the main looper, so tests advance the looper's clock and
 * then wait for the effect. getAuthState is checked as the stored account's tokens and product
 * time change.
 */
package com.torrozo;

import android.os.Looper;

import app.license.LicenseManager.AccountInfo;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.LicenceStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BonatvApplicationTest {
    private BonatvApplication app;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        app = (BonatvApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * Only requests after index from count, so requests made before the step under test cannot
     * satisfy the check.
     */
    private boolean sent(String prefix, int from) {
        for (String r : LicenceStandIn.requests.subList(from, LicenceStandIn.requests.size())) {
            if (r.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void refreshLoopClearsStoredAccountOnAuthThenActivates() throws Exception {
        TestAccounts.store(app, 30);
        final int before = LicenceStandIn.requests.size();
        // Advancing the main looper 30 s lets the refresh run; a refresh that fails on auth clears
        // the stored account.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        Wait.until(() -> app.authManager.loadAccountInfo() == null);
        assertTrue(sent("/refresh.sjs?refresh_token=cid-refresh-token&cid=" + TestAccounts.CID + "&device_id=", before));

        // the next run, 30 s after the error, activates by hardware id
        final int next = LicenceStandIn.requests.size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // The activation request must carry the manager's own deviceId and ver=1.
        Wait.until(() -> sent("/activate.sjs?app_id=torrozo&device_id=" + app.authManager.deviceId + "&ver=1&hardware=", next));
        assertNull(app.authManager.loadAccountInfo());
    }

    @Test
    public void authStateFollowsTheStoredAccount() throws Exception {
        // NONFOUD is spelled as the enum declares it.
        assertEquals(BonatvApplication.AuthState.NONFOUD, app.getAuthState());
        AccountInfo info = TestAccounts.store(app, 30);
        assertEquals(BonatvApplication.AuthState.NORMAL, app.getAuthState());

        // a cid without its tokens: EXPIRE when its product has no time left, otherwise wiped
        info.cidAccessToken = null;
        info.products[0].leftTime = 0;
        app.authManager.saveAccountInfo(info);
        assertEquals(BonatvApplication.AuthState.EXPIRE, app.getAuthState());
        info.products[0].leftTime = 10;
        app.authManager.saveAccountInfo(info);
        assertEquals(BonatvApplication.AuthState.NONFOUD, app.getAuthState());
        assertNull(app.authManager.loadAccountInfo());
    }
}
