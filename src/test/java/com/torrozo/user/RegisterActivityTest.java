package com.torrozo.user;

import com.torrozo.AppHost;
import com.torrozo.R;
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

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {
    private RegisterActivity register;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
    }

    @Test
    public void refusedRegistrationShowsTheServerReply() throws Exception {
        int before = LicenceStandIn.requests.size();
        // The serial has spaces on both sides. The request pattern below expects no=SN-1, so it is
        // sent trimmed.
        register.snInput.setText(" SN-1 ");
        register.passwordInput.setText("pw");
        register.confirmInput.setText("pw");
        register.okButton.performClick();
        Wait.until(() -> "AUTH:refused".equals(Wait.toastText()));

        List<String> sent = LicenceStandIn.requests.subList(before, LicenceStandIn.requests.size());
        assertEquals(1, sent.size());
        // The request carries no, password, app_id and device_id in that order. Unlike the login
        // request, it has no hardware parameter.
        assertTrue(sent.get(0), sent.get(0).matches("/regsn\\.sjs\\?no=SN-1&password=pw&app_id=torrozo&device_id=[0-9a-f]{32}"));
        // The button is enabled again after the refusal, so the user can retry.
        assertTrue(register.okButton.isEnabled());
    }

    @Test
    public void differentConfirmationIsRefusedBeforeAnyRequest() throws Exception {
        int before = LicenceStandIn.requests.size();
        register.snInput.setText("SN-1");
        register.passwordInput.setText("pw");
        // A trailing space alone is enough for the refusal, so the two passwords are compared
        // without trimming.
        register.confirmInput.setText("pw ");
        register.okButton.performClick();
        Wait.until(() -> RuntimeEnvironment.getApplication().getString(R.string.user_mod_register_passwd_diff_msg)
                .equals(Wait.toastText()));
        // This waits so that a request started on a worker thread would have time to arrive before
        // the count is checked.
        Thread.sleep(300);
        assertEquals(before, LicenceStandIn.requests.size());
    }
}
