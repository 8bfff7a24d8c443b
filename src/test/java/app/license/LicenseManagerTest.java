/*
 * Robolectric tests of LicenseManager and its helpers, run against the app started by
 * AppHost.start(), with manager taken from the application's authManager. They check that
 * ownership checks poll the single URL again after sixty seconds, that LoginRequestCallback turns
 * bad JSON, error codes and successes into callback calls and clock updates, how AccountInfo reads
 * and writes both the cid and the account form, and the merge and same-account rules.
 */
package app.license;

import android.os.Looper;

import app.license.LicenseManager.AccountInfo;
import app.license.LicenseManager.LoginCallback;

import com.torrozo.AppHost;
import com.torrozo.BonatvApplication;
import com.torrozo.TestAccounts;
import com.torrozo.Wait;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.LicenceStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LicenseManagerTest {
    private LicenseManager manager;
    private final List<String> results = new ArrayList<String>();
    /**
     * Logs each callback call, a success as "OK " plus the cid and an error as its code alone, so
     * the order of replies can be compared as one string.
     */
    private final LoginCallback recorder = new LoginCallback() {
        public void onSuccess(AccountInfo info) {
            results.add("OK " + info.cid);
        }

        public void onError(String code, String desc) {
            results.add(code);
        }
    };

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        manager = ((BonatvApplication) RuntimeEnvironment.getApplication()).authManager;
    }

    /**
     * Counts the recorded requests from index from onward that match the single URL with pid p1,
     * own=false and the test access token; starting at the size taken before the test keeps
     * earlier requests out of the count.
     */
    private int countSingle(int from) {
        int n = 0;
        for (String r : LicenceStandIn.requests.subList(from, LicenceStandIn.requests.size())) {
            n += r.equals("/single.sjs?pid=p1&own=false&access_token=" + TestAccounts.ACCESS_TOKEN) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void ownershipChecksPollTheSingleUrlAfterRefusal() throws Exception {
        TestAccounts.store(RuntimeEnvironment.getApplication(), 30);
        final int before = LicenceStandIn.requests.size();
        final boolean[] changed = {false};
        // Records any ownership change; the test expects none.
        manager.ownershipListener = owned -> changed[0] = true;
        shadowOf(Looper.getMainLooper()).idle(); // the service bind made at start arrives
        // the refresh loop (tested on its own) would clear the account after 30 s
        ((BonatvApplication) RuntimeEnvironment.getApplication()).handler.removeCallbacksAndMessages(null);
        manager.startChecks(false);
        // Waits for the first poll and for its reply to be handled, so that the next poll counted
        // is the timed one.
        Wait.until(() -> countSingle(before) == 1 && !manager.requestInFlight);

        // Advancing the main looper by 60 s must fire exactly one more poll.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        Wait.until(() -> countSingle(before) == 2);
        assertFalse(changed[0]);
        manager.stopChecks();
    }

    @Test
    public void repliesReachTheCallback() throws Exception {
        long[] time = {0};
        manager.changeListener = new LicenseManager.LicenseChangeListener() {
            public void onTimeChanged(long t) {
                time[0] = t;
            }

            public void onAccountChanged() {
            }
        };
        // The reply bytes are fed to LoginRequestCallback directly, with no request sent.
        LoginRequestCallback reader = new LoginRequestCallback(manager, recorder);
        // Bytes that are not JSON must reach onError with the code PARSE.
        reader.onData(false, false, "not json".getBytes());
        // An error reply that carries server_time still updates the clock: changeListener gets
        // 2000000000, and serverClock.getTime2() must reach the same time in milliseconds,
        // 2000000000000.
        reader.onData(false, false, "{\"code\":\"BUSY\",\"desc\":\"later\",\"server_time\":2000000000}".getBytes());
        reader.onData(false, false, ("{\"code\":\"OK\",\"cid\":\"C1\",\"access_token\":\"a\",\"refresh_token\":\"r\","
                + "\"product_config\":\"{}\"}").getBytes());
        // The results are read only after the main looper has been idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[PARSE, BUSY, OK C1]", results.toString());
        assertEquals(2000000000L, time[0]);
        assertTrue(manager.serverClock.getTime2() >= 2000000000000L);
    }

    @Test
    public void accountInfoReadsBothForms() throws Exception {
        String product = "{\"cid\":\"C1\",\"create_time\":1,\"expire\":2,\"trial\":1,\"left_time\":3,\"enabled\":false,"
                + "\"pid\":\"p\",\"product_name\":\"n\"}";
        // The cid form: product_config arrives as a JSON string and is read back as an object, and
        // products holds full product entries.
        AccountInfo cid = AccountInfo.fromJson(new JSONObject("{\"cid\":\"C1\",\"access_token\":\"a\",\"refresh_token\":\"r\","
                + "\"product_config\":\"{\\\"single\\\":\\\"u\\\"}\",\"products\":[" + product + "],\"server_time\":5}"), true);
        // In the cid form access_token fills cidAccessToken and leaves accountAccessToken null;
        // the account form below does the reverse.
        assertEquals("a", cid.cidAccessToken);
        assertNull(cid.accountAccessToken);
        assertEquals("u", cid.productConfig.getString("single"));
        assertTrue(cid.products[0].trial && !cid.products[0].enabled);
        assertTrue(cid.hasCidTokens());

        AccountInfo account = AccountInfo.fromJson(new JSONObject("{\"account\":\"me\",\"access_token\":\"a\",\"refresh_token\":\"r\"}"), true);
        assertEquals("a", account.accountAccessToken);
        assertNull(account.cidAccessToken);

        // Reading the toJson output back with false as the second argument must give identical
        // JSON.
        AccountInfo back = AccountInfo.fromJson(cid.toJson(), false);
        assertEquals(cid.toJson().toString(), back.toJson().toString());
        try {
            // A product entry holding only cid must make fromJson throw JSONException.
            AccountInfo.fromJson(new JSONObject("{\"cid\":\"C1\",\"products\":[{\"cid\":\"C1\"}]}"), true);
            fail("a product without its fields is refused");
        } catch (JSONException expected) {
        }
    }

    @Test
    public void mergeAndSameAccountRules() throws Exception {
        AccountInfo mine = AccountInfo.fromJson(new JSONObject("{\"account\":\"me\",\"access_token\":\"a\",\"refresh_token\":\"r\"}"), true);
        AccountInfo other = AccountInfo.fromJson(new JSONObject("{\"account\":\"you\",\"access_token\":\"b\",\"refresh_token\":\"s\"}"), true);
        assertFalse(mine.isSameAccount(other));
        // Merging a different account returns false and leaves mine's tokens unchanged.
        assertFalse(mine.merge(other));
        assertEquals("a", mine.accountAccessToken);

        AccountInfo cidReply = AccountInfo.fromJson(new JSONObject("{\"cid\":\"C1\",\"access_token\":\"ca\",\"refresh_token\":\"cr\","
                + "\"product_config\":\"{}\",\"server_time\":9}"), true);
        // A cid reply merges into the account: the account token stays, the cid token and server
        // time 9 are added, and merge returns true.
        assertTrue(mine.merge(cidReply));
        assertEquals("a", mine.accountAccessToken);
        assertEquals("ca", mine.cidAccessToken);
        assertEquals(9, mine.serverTime);
        // After the merge, mine still differs from the cid reply but matches its own round-tripped
        // copy.
        assertFalse(mine.isSameAccount(cidReply));
        assertTrue(mine.isSameAccount(AccountInfo.fromJson(mine.toJson(), false)));
    }
}
