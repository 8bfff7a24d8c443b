package app.license;

import app.license.LicenseManager.AccountInfo;
import app.license.LicenseManager.LoginCallback;

/**
 * Result of an account refresh: the new account tokens are merged into the stored info and saved;
 * an info that has a cid then has the cid's tokens refreshed with the account's token.
 */
public class AccountRefreshTask implements LoginCallback {
    public final LicenseManager owner;
    public final LoginCallback callback;
    public final AccountInfo info;

    public AccountRefreshTask(LicenseManager owner, LoginCallback callback, AccountInfo info) {
        this.owner = owner;
        this.callback = callback;
        this.info = info;
    }

    @Override
    public void onSuccess(AccountInfo reply) {
        if (!info.merge(reply)) {
            callback.onError("ACCOUNT_MISMATCH", "The reply is for another account");
            return;
        }
        owner.saveAccountInfo(info);
        if (info.cid != null && reply.cid == null) {
            owner.refreshAccount(info, info.cid, null, new CidRefreshTask(owner, callback, info));
            return;
        }
        callback.onSuccess(info);
    }

    @Override
    public void onError(String code, String desc) {
        callback.onError(code, desc);
    }
}
