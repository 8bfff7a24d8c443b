package app.license;

import app.license.LicenseManager.AccountInfo;
import app.license.LicenseManager.LoginCallback;
import app.media.DataCallback;

import org.json.JSONObject;

/**
 * Reads a licence server reply, the flat form {"code":"OK", account, cid, access_token,
 * refresh_token, product_config (a JSON string), products, server_time} or a refusal
 * {"code":..., "desc":...}, and hands it to the callback on the licence manager's handler thread.
 * A reply's server_time (seconds) sets the server clock.
 */
public class LoginRequestCallback implements DataCallback {
    public final LicenseManager owner;
    public final LoginCallback callback;

    public LoginRequestCallback(LicenseManager owner, LoginCallback callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public void onData(final boolean isError, final boolean isNotFound, final byte[] data) {
        owner.handler.post(new Runnable() {
            @Override
            public void run() {
                handle(isError, isNotFound, data);
            }
        });
    }

    public final void handle(boolean isError, boolean isNotFound, byte[] data) {
        if (isError || isNotFound || data == null) {
            callback.onError("NETWORK", isNotFound ? "not found" : "request failed");
            return;
        }

        final AccountInfo info;
        final String code;
        final String desc;
        try {
            JSONObject obj = new JSONObject(new String(data, "UTF8"));
            final long serverTime = obj.optLong("server_time", 0);
            if (serverTime > 0) {
                owner.serverClock.setTime(serverTime * 1000);
                if (owner.changeListener != null) {
                    owner.changeListener.onTimeChanged(serverTime);
                }
            }
            code = obj.optString("code", "");
            desc = obj.optString("desc", "");
            info = code.equals("OK") ? AccountInfo.fromJson(obj, true) : null;

        } catch (Throwable t) {
            t.printStackTrace();
            callback.onError("PARSE", String.valueOf(t.getMessage()));
            return;
        }

        if (info == null) {
            callback.onError(code, desc);
        } else {
            callback.onSuccess(info);
        }
    }
}
