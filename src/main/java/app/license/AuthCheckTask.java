package app.license;

import app.license.LicenseManager.AccountInfo;
import app.license.LicenseManager.LoginCallback;

/**
 * Activation by hardware id: asks the licence server for the licence bound to this device
 * ("/activate.sjs"); a licence it grants is stored.
 */
public class AuthCheckTask implements Runnable, LoginCallback {
    public final LicenseManager owner;
    public final LoginCallback callback;

    public AuthCheckTask(LicenseManager owner, LoginCallback callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public void run() {
        String url = "/activate.sjs?app_id=" + owner.appId + "&device_id=" + owner.deviceId
                + "&ver=" + owner.versionCode;
        owner.requestHardwareId(new HardwareLicenseCallback(owner, url, this));
    }

    @Override
    public void onSuccess(AccountInfo info) {
        owner.saveAccountInfo(info);
        callback.onSuccess(info);
    }

    @Override
    public void onError(String code, String desc) {
        callback.onError(code, desc);
    }
}
