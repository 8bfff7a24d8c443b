/*
 * Checks the application after start-up, then launches the activity the package manager lists as
 * launcher. The application must have built its auth manager, typeface and play history and
 * started the update thread. With no stored account, the launcher hands off to LoginActivity and
 * finishes itself.
 */
package com.torrozo;

import android.app.Activity;
import android.content.Intent;

import com.torrozo.user.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void withoutAccountTheLauncherSendsTheUserToLogin() throws Exception {
        AppHost.start();
        BonatvApplication app = (BonatvApplication) RuntimeEnvironment.getApplication();
        assertNotNull(app.authManager);
        assertNotNull(app.getTypeface(true));
        assertNotNull(app.playHistory);
        assertTrue(app.updateManager.thread.isAlive());

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher class is resolved from the launch intent, so the test follows the manifest
        // instead of naming an activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity home = Robolectric.buildActivity(launcher, launch).setup().get();
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
    }
}
