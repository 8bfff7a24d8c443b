package com.torrozo.user;

import android.app.Application;
import android.content.Intent;

import com.torrozo.AppHost;
import com.torrozo.R;
import com.torrozo.TestAccounts;
import com.torrozo.Wait;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.LicenceStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ResetPasswdActivityTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void refusedChangeShowsWrongOldPassword() throws Exception {
        // The account is stored before the screen is built, because the second test shows that the
        // screen checks for an account as soon as it is set up.
        TestAccounts.store(app, 30);
        ResetPasswdActivity reset = Robolectric.buildActivity(ResetPasswdActivity.class).setup().get();
        // The size is taken after setup, so only the request caused by the click is counted.
        int before = LicenceStandIn.requests.size();
        reset.oldPasswordInput.setText("old");
        reset.newPasswordInput.setText("new");
        reset.confirmInput.setText("new");
        reset.resetButton.performClick();
        Wait.until(() -> app.getString(R.string.user_mod_reset_orgin_pwd_is_incorrect).equals(Wait.toastText()));

        List<String> sent = LicenceStandIn.requests.subList(before, LicenceStandIn.requests.size());
        assertEquals(1, sent.size());
        assertTrue(sent.get(0), sent.get(0).matches(
                "/chpwd\\.sjs\\?cid=" + TestAccounts.CID + "&password=old&new_password=new&hardware=[0-9a-f]{16}"));
    }

    @Test
    public void withoutAccountOpensLoginAndCloses() throws Exception {
        // No account is stored here, so setup alone starts the login screen and finishes this one.
        ResetPasswdActivity reset = Robolectric.buildActivity(ResetPasswdActivity.class).setup().get();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(reset.isFinishing());
    }
}
