/*
 * Runs on the manager's handler after a verified installer is on disk: it shows an update message
 * and, if the manager still reports the installer ready, opens the system package installer on the
 * downloaded file. Nothing happens when no listener is registered.
 */
package app.update;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import app.vod.ui.AppComponent;

import com.torrozo.R;

import java.io.File;

public class InstallTask implements Runnable
{
    public final UpdateManager manager;
    public final UpdateManager.VersionInfo info;

    public InstallTask(UpdateManager manager, UpdateManager.VersionInfo info)
    {
        this.manager = manager;
        this.info = info;
    }

    @Override
    public void run() {
        UpdateManager.UpdateListener listener = manager.listener;
        if (listener != null) {
            // Assumes the registered listener is an AppComponent; its application supplies the
            // toast context and the manager whose state is checked.
            AppComponent component = (AppComponent) listener;
            Application application = component.app;
            Toast.makeText(application, application.getResources().getString(R.string.app_update_msg), Toast.LENGTH_LONG).show();
            UpdateManager updater = component.app.updateManager;
            // The flag is read from the application's manager, not the one this task holds; if it
            // was cleared after posting, no installer opens.
            if (updater.installReady) {
                try {
                    Intent intent = new Intent("android.intent.action.INSTALL_PACKAGE");
                    // From Android N a file URI cannot be handed to another app, so the file goes
                    // through the FileProvider registered as packageName plus ".provider", with
                    // temporary read permission.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                        File file = new File(updater.filesDir, updater.packageName + ".apk");
                        intent.setDataAndType(FileProvider.getUriForFile(updater.context, updater.packageName + ".provider", file),
                                "application/vnd.android.package-archive");
                    } else {
                        intent.setDataAndType(Uri.fromFile(new File(updater.filesDir, updater.packageName + ".apk")),
                                "application/vnd.android.package-archive");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    updater.context.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
