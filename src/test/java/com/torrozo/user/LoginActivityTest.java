/*
 * A fresh LoginActivity is built before each test. The tests drive it either by filling its inputs
 * and clicking login, or by passing replies straight to a LoginRequestCallback. Each test waits
 * for the expected toast through Wait.toastText. Requests are counted as the part of
 * LicenceStandIn.requests added after a size taken at the start, so requests from earlier tests do
 * not count.
 */
package com.torrozo.user;

import app.license.LoginRequestCallback;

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
public class LoginActivityTest {
    private LoginActivity login;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void refusedLoginShowsItsMessage() throws Exception {
        // This size is taken before the click, so the slice taken later holds only this test's
        // requests.
        int before = LicenceStandIn.requests.size();
        login.accountInput.setText("TV10001");
        login.passwordInput.setText("p w");
        login.loginButton.performClick();
        Wait.until(() -> text(R.string.user_mod_login_auth_error).equals(Wait.toastText()));

        List<String> sent = LicenceStandIn.requests.subList(before, LicenceStandIn.requests.size());
        assertEquals(1, sent.size());
        // The pattern fixes the parameter order, the space in the password sent as '+', a 16-digit
        // lowercase hex hardware value, a 32-digit device_id, and ver=1.
        assertTrue(sent.get(0), sent.get(0).matches("/logon\\.sjs\\?from_app=1&cid=TV10001&password=p\\+w"
                + "&hardware=[0-9a-f]{16}&app_id=torrozo&device_id=[0-9a-f]{32}&ver=1"));
        assertTrue(login.loginButton.isEnabled());
        assertTrue(!login.isFinishing());
    }

    @Test
    public void otherRefusalsShowTheirMessages() throws Exception {
        login.accountInput.setText("TV10001");
        // A reply with code NOTFOUND shows the not-found message and clears the account field,
        // which was set just above.
        new LoginRequestCallback(login.api, login).onData(false, false, "{\"code\":\"NOTFOUND\",\"desc\":\"x\"}".getBytes());
        Wait.until(() -> text(R.string.user_mod_register_sn_nofound_msg).equals(Wait.toastText()));
        assertEquals("", login.accountInput.getText().toString());

        // An error with no body is shown as the toast "NETWORK:request failed".
        new LoginRequestCallback(login.api, login).onData(true, false, null);
        Wait.until(() -> "NETWORK:request failed".equals(Wait.toastText()));
    }

    @Test
    public void emptyFieldIsRefusedBeforeAnyRequest() throws Exception {
        int before = LicenceStandIn.requests.size();
        login.accountInput.setText("TV10001");
        login.loginButton.performClick();
        Wait.until(() -> text(R.string.user_mod_register_passwd_value_msg).equals(Wait.toastText()));
        Thread.sleep(300);
        assertEquals(before, LicenceStandIn.requests.size());
        assertTrue(login.loginButton.isEnabled());
    }
}
