/*
 * Tests UpdateManager one round of its download thread at a time against the local server. Each
 * round checks the APK written into filesDir against the bytes of target/resources.ap_, along with
 * the info JSON beside it, the installReady flag, and the toast and install intent posted to the
 * main looper. setUp stops the thread the application started and installs a fresh manager that
 * reuses the application's listener, so only this test's rounds touch the two files. The version
 * the server reports follows the update.verCode system property, which setUp sets and tearDown
 * clears, and UpdateStandIn.lastRange shows which byte range the last download asked for.
 */
package app.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import app.vod.ui.AppComponent;

import com.torrozo.AppHost;
import com.torrozo.BonatvApplication;
import com.torrozo.R;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.StandInServer;
import stubs.UpdateStandIn;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {
    private BonatvApplication app;
    private UpdateManager manager;
    private File apk;
    private File json;
    private byte[] served;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        // The manager's own versionCode is 1 (asserted below), so a served 2 counts as newer
        // unless a test lowers it.
        System.setProperty("update.verCode", "2");
        // lastRange is static and outlives a test, so it is reset before any round could record a
        // Range header.
        UpdateStandIn.lastRange = null;
        app = (BonatvApplication) RuntimeEnvironment.getApplication();
        // The app's own thread polled once at start; it stops so that only this test's rounds
        // touch the files. A fresh manager is wired as onCreate wires one (the static instance
        // may hold an earlier test's application).
        Thread started = app.updateManager.thread;
        app.updateManager.thread = null;
        started.interrupt();
        started.join(30000);
        // Reusing the listener is only valid if it is bound to this test's application and not an
        // earlier one.
        assertSame(app, ((AppComponent) app.updateManager.listener).app);
        // The new manager is built from the same update URL resource the application uses, so it
        // hits the same server path.
        manager = new UpdateManager(app, app.getString(R.string.app_update_url));
        manager.listener = app.updateManager.listener;
        app.updateManager = manager;
        apk = new File(manager.filesDir, "com.torrozo.apk");
        json = new File(manager.filesDir, "com.torrozo.json");
        // These bytes are what a complete download must equal, byte for byte.
        served = Files.readAllBytes(new File("target/resources.ap_").toPath());
    }

    @After
    public void tearDown() {
        System.clearProperty("update.verCode");
    }

    /** One round of the update thread: the interrupt ends its sleep after the round. */
    private void runOnce() throws Exception {
        DownloadThread t = new DownloadThread(manager);
        manager.thread = t;
        t.start();
        t.interrupt();
        t.join(30000);
        // A thread still alive after 30 s would keep writing into the next test's files, so the
        // round fails here instead.
        assertFalse(t.isAlive());
    }

    /**
     * Reads the update info exactly as served, so a test can seed the JSON file as if an earlier
     * round had written it.
     */
    private static String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    @Test
    public void downloadsANewerApkAndOffersTheInstall() throws Exception {
        runOnce();
        assertArrayEquals(served, Files.readAllBytes(apk.toPath()));
        // The downloaded APK must not be writable by other users.
        assertFalse(Files.getPosixFilePermissions(apk.toPath()).contains(PosixFilePermission.OTHERS_WRITE));
        assertTrue(json.isFile());
        assertTrue(manager.installReady);
        // The toast and the install activity are posted to the main looper, so it is run before
        // either is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.app_update_msg), ShadowToast.getTextOfLatestToast());
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("android.intent.action.INSTALL_PACKAGE", install.getAction());
        // The APK is offered through the content provider URI, not as a file path.
        assertEquals("content://com.torrozo.provider/apk/com.torrozo.apk", install.getData().toString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The read grant lets the installer open the provider URI; NEW_TASK is needed because the
        // activity is started from the application context, not an activity.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue((install.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void fetchesNothingWhenTheServedVersionIsNotNewer() throws Exception {
        assertEquals(1, manager.versionCode);
        // With the served version equal to the installed 1, the round must download nothing and
        // write neither file.
        System.setProperty("update.verCode", "1");
        runOnce();
        assertFalse(apk.exists());
        assertFalse(json.exists());
        assertFalse(manager.installReady);
    }

    @Test
    public void resumesAPartialFileOfTheSameVersionAndRestartsOneOfAnother() throws Exception {
        String info = fetch(manager.url);
        Files.write(json.toPath(), info.getBytes("UTF-8"));
        // For a served file of 1000 bytes this leaves 500 bytes on disk, so the expected resume
        // header is "bytes=500-".
        Files.write(apk.toPath(), java.util.Arrays.copyOf(served, served.length / 2));
        runOnce();
        assertEquals("bytes=" + served.length / 2 + "-", UpdateStandIn.lastRange);
        assertArrayEquals(served, Files.readAllBytes(apk.toPath()));
        assertTrue(manager.installReady);

        // The recorded info now names version 3 while the server serves 2, so the half file
        // belongs to another version and is fetched again from byte 0.
        Files.write(json.toPath(), info.replace("\"verCode\":\"2\"", "\"verCode\":\"3\"").getBytes("UTF-8"));
        Files.write(apk.toPath(), java.util.Arrays.copyOf(served, served.length / 2));
        runOnce();
        assertEquals("bytes=0-", UpdateStandIn.lastRange);
        assertArrayEquals(served, Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void deletesAFileWhoseHashDiffers() throws Exception {
        Files.write(json.toPath(), fetch(manager.url).getBytes("UTF-8"));
        // The file has the full length but all zero bytes, so the size matches while the hash does
        // not; it is deleted, no install is offered, and no ranged request is recorded.
        Files.write(apk.toPath(), new byte[served.length]);
        runOnce();
        assertNull(UpdateStandIn.lastRange);
        assertFalse(apk.exists());
        assertFalse(manager.installReady);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void parsesTheUpdateJsonAndRefusesAReplyWithoutAHash() throws Exception {
        // verCode comes as a string and parses to an int, hashCode is lower-cased, and the
        // installer key does not fill name.
        UpdateManager.VersionInfo info = manager.parseInfo(
                "{\"verCode\":\"7\",\"hashCode\":\"ABCDEF\",\"installer\":\"app.apk\",\"fileSize\":42}");
        assertEquals(7, info.versionCode);
        assertEquals("abcdef", info.hash);
        assertEquals(42L, info.fileSize);
        assertNull(info.name);
        try {
            // A reply without hashCode must throw JSONException rather than yield info with no
            // hash.
            manager.parseInfo("{\"verCode\":\"7\"}");
            fail("hashCode is required");
        } catch (JSONException expected) {
        }
    }
}
