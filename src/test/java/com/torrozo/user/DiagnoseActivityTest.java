package com.torrozo.user;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import app.util.NetworkChecker;

import com.torrozo.AppHost;
import com.torrozo.BonatvApplication;
import com.torrozo.BonatvVODActivity;
import com.torrozo.R;
import com.torrozo.TestAccounts;
import com.torrozo.Wait;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DiagnoseActivityTest {
    /**
     * This is cast to BonatvApplication so the test can read vmsService.
     */
    private BonatvApplication app;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        app = (BonatvApplication) RuntimeEnvironment.getApplication();
        // The account is stored before any screen is built, so each screen finds a product that is
        // valid for 30 more days.
        TestAccounts.store(app, 30);
    }

    /** VOD home, its user button, the user center's diagnose row: the way a user gets there. */
    private DiagnoseActivity open() {
        // Each click only queues a start intent. next takes it from the application's queue, and
        // the test builds the activity itself.
        Robolectric.buildActivity(BonatvVODActivity.class).setup().get().findViewById(R.id.rl_user_info).performClick();
        UserCenterActivity center = Robolectric.buildActivity(UserCenterActivity.class, next(UserCenterActivity.class)).setup().get();
        center.findViewById(R.id.rl_status_diagnose).performClick();
        return Robolectric.buildActivity(DiagnoseActivity.class, next(DiagnoseActivity.class)).setup().get();
    }

    /**
     * It takes intents in order and discards those for other screens. Once the queue is empty,
     * assertNotNull fails with the wanted class name, so the loop cannot run forever.
     */
    private Intent next(Class<?> screen) {
        while (true) {
            Intent intent = shadowOf(app).getNextStartedActivity();
            assertNotNull(screen.getName(), intent);
            if (screen.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
    }

    /** The three rows (status, HTTP, P2P) once each shows its result. */
    private String[] rows(DiagnoseActivity a) throws Exception {
        // Wait.until idles the main looper between checks and throws AssertionError after about
        // 500 rounds. The texts are read only after all three icons are visible, so none is read
        // before its result.
        Wait.until(() -> a.statusIcon.getVisibility() == View.VISIBLE && a.httpIcon.getVisibility() == View.VISIBLE
                && a.p2pIcon.getVisibility() == View.VISIBLE);
        return new String[] {a.resultText.getText().toString(), a.httpText.getText().toString(),
                a.p2pText.getText().toString()};
    }

    @Test
    public void eachCheckIsOkAgainstTheStandInServer() throws Exception {
        DiagnoseActivity a = open();
        assertEquals(StandInServer.ROOT, app.vmsService.getPlayhost());
        String ok = app.getString(R.string.user_center_diagnose_ok);
        assertArrayEquals(new String[] {ok, ok, ok}, rows(a));
    }

    @Test
    public void eachCheckFailsWhenTheServerIsDown() throws Exception {
        // The server is stopped before the screen opens, so each of the three requests fails.
        StandInServer.stop();
        try {
            String failed = app.getString(R.string.user_center_diagnose_failed);
            assertArrayEquals(new String[] {failed, failed, failed}, rows(open()));
            // a failed check answers on the thread that made the checker, as a finished one does
            AtomicReference<Thread> on = new AtomicReference<>();
            // The checker is created on the test thread, which under Robolectric is the main
            // looper's thread. The callback records the thread it actually runs on.
            new NetworkChecker().new CheckThread(StandInServer.ROOT, ok -> on.set(Thread.currentThread())).start();
            // Idling the main looper here is what lets an answer posted to that thread run.
            Wait.until(() -> on.get() != null);
            assertSame(Looper.getMainLooper().getThread(), on.get());
        } finally {
            // The restart is in finally, so later tests in the same JVM find the server up even
            // when an assertion fails.
            StandInServer.start();
        }
    }
}
