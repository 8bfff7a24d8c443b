package app.update;

import static org.junit.Assert.assertEquals;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UpdateManagerTest {
    @Test
    public void parsesTheUpdateJsonAndReadsTheInstalledVersion() throws Exception {
        UpdateManager manager = new UpdateManager(RuntimeEnvironment.getApplication(), "http://127.0.0.1:18321/update.json");
        assertEquals("com.torrozo", manager.packageName);
        assertEquals(1, manager.versionCode);
        UpdateManager.VersionInfo info = manager.parseInfo(
                "{\"verCode\":\"7\",\"hashCode\":\"ABCDEF\",\"installer\":\"app.apk\",\"fileSize\":42}");
        assertEquals(7, info.versionCode);
        assertEquals("abcdef", info.hash);
        assertEquals(42L, info.fileSize);
        assertEquals(null, info.name);
    }

    @Test(expected = JSONException.class)
    public void refusesAReplyWithoutAHash() throws Exception {
        new UpdateManager(RuntimeEnvironment.getApplication(), "u").parseInfo("{\"verCode\":\"7\"}");
    }
}
