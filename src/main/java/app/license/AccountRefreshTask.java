package app.license;

import app.license.LicenseManager.AccountInfo;
import app.license.LicenseManager.LoginCallback;

/**
 * Result of an account refresh: the new account tokens are merged into the stored info and saved;
 * an info that has a cid then has the cid's tokens refreshed with the account's token.
 */
public class AccountRefreshTask extends CidRefreshTask {
    public AccountRefreshTask(LicenseManager owner, LoginCallback callback, AccountInfo info) {
        super(owner, callback, info);
    }

    @Override
    public void onSuccess(AccountInfo reply) {
        if (!merged(reply)) {
            return;
        }
        if (info.cid != null && reply.cid == null) {
            owner.refreshAccount(info, info.cid, null, new CidRefreshTask(owner, callback, info));
            return;
        }
        callback.onSuccess(info);
    }
}
