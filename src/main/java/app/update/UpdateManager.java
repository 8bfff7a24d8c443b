/*
 * Holds the installed app's identity, the descriptor address and the state shared with the
 * download thread and install task, and turns descriptor JSON into VersionInfo. The constructor
 * reads the version and paths from the context and creates a Handler on the calling thread's
 * looper, so it must be built on a thread that has one.
 */
package app.update;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateManager {

    public static UpdateManager instance;

    public String url;
    public Context context;
    public int versionCode;
    public String versionName;
    public String packageName;
    public String filesDir;
    public Handler handler;
    public UpdateListener listener;
    /**
     * The download loop keeps running only while this field points at it; assigning another thread
     * or null stops it.
     */
    public Thread thread;
    public int intervalMs = 5 * 60 * 1000;
    public boolean installReady = false;

    public UpdateManager(Context context, String url) throws PackageManager.NameNotFoundException {
        this.context = context;
        filesDir = this.context.getFilesDir().getAbsolutePath();
        packageName = this.context.getApplicationInfo().packageName;
        PackageInfo pi = this.context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        versionCode = pi.versionCode;
        versionName = pi.versionName;
        this.url = url;
        handler = new Handler();
    }

    public final VersionInfo parseInfo(String text) throws JSONException {
        JSONObject object = new JSONObject(text);
        VersionInfo alt = new VersionInfo();
        // verCode is read as a string and parsed, so a non-numeric value throws
        // NumberFormatException rather than JSONException.
        alt.versionCode = Integer.parseInt(object.getString("verCode"));
        alt.hash = object.getString("hashCode").toLowerCase();
        alt.installer = object.getString("installer");
        alt.fileSize = object.getLong("fileSize");
        try {
            // name is optional; if it is missing, the field stays null.
            alt.name = object.getString("name");
        }
        catch (JSONException ex) {
        }
        // The raw text is kept so it can be written to disk as the cached descriptor.
        alt.json = text;
        return alt;
    }

    public class VersionInfo {
        public String name;
        public String hash;
        public String installer;
        public int versionCode;
        public long fileSize;
        public String json;
    }

    public interface UpdateListener {
    }
}
