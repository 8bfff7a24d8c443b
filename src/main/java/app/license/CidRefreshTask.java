package app.license;

import app.license.LicenseManager.AccountInfo;
import app.license.LicenseManager.LoginCallback;

/** Result of a cid refresh: the cid's tokens, product config, products and server time are merged into the stored info and saved. */
public class CidRefreshTask implements LoginCallback {
    public final LicenseManager owner;
    public final LoginCallback callback;
    public final AccountInfo info;

    public CidRefreshTask(LicenseManager owner, LoginCallback callback, AccountInfo info) {
        this.owner = owner;
        this.callback = callback;
        this.info = info;
    }

    @Override
    public void onSuccess(AccountInfo reply) {
        if (merged(reply)) {
            callback.onSuccess(info);
        }
    }

    /** Merges the reply into the stored info and saves it; a reply for another account is an error. */
    boolean merged(AccountInfo reply) {
        if (!info.merge(reply)) {
            callback.onError("ACCOUNT_MISMATCH", "The reply is for another account");
            return false;
        }
        owner.saveAccountInfo(info);
        return true;
    }

    @Override
    public void onError(String code, String desc) {
        callback.onError(code, desc);
    }
}
