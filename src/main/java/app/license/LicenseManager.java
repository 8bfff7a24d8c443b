/*
 * Keeps a device's license account. Account and cid tokens are stored as JSON in private
 * preferences, and refresh and hardware-bound requests are sent through the P2PManager HTTP
 * client. A stable random device id and the stored server time are set up at construction.
 * Ownership polling runs on Handler message 1001: startChecks sets active and calls
 * checkOwnership, whose response callback queues the next check after 60 s, or after 10 s on
 * error, until stopChecks clears active and removes pending messages. Saving or clearing the
 * account notifies the change listener through the handler.
 */
package app.license;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import app.util.Receiver;

import app.util.ResultNotifier;

import app.util.ResultPoster;

import app.util.SyncClock;

import app.media.DataCallback;

import app.media.P2PManager;

import app.device.AppUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.net.URI;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import zensaren.P2PSActivate;

public class LicenseManager {
    public LicenseChangeListener changeListener;
    public OwnershipListener ownershipListener;
    public String sessionId;
    public Context context;
    public Handler handler;

    public String baseUrl;
    public String appId;
    /**
     * hashCode of the first signing certificate only; it is mixed into the hardware id.
     */
    public int signatureHash;
    public String packageName;
    /**
     * A 32-character hex string without dashes, persisted under device_id and sent with every
     * refresh request.
     */
    public String deviceId;
    /**
     * When non-null, appended raw as ua to each ownership query.
     */
    public String userAgent;
    public int versionCode;
    public SharedPreferences prefs;
    public P2PManager httpClient;

    /**
     * Set just before the ownership request and cleared in its callback. While true,
     * checkOwnership returns without touching the schedule.
     */
    public boolean requestInFlight;
    public boolean active;
    /**
     * Last own value from the server, sent back as own= in the next query. It is reset to false by
     * stopChecks, and by startChecks for trials.
     */
    public boolean owned;
    /**
     * Incremented by every startChecks and stopChecks call.
     */
    public long generation;

    public SyncClock serverClock;

    public LicenseManager(Context ctx, P2PManager httpClient, String url, String appId) {
        // On NameNotFoundException the signature hash, package name and version code keep their
        // defaults (0, null, 0) and construction continues.
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);

            signatureHash = pi.signatures[0].hashCode();
            packageName = ctx.getPackageName();
            versionCode = pi.versionCode;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        context = ctx;
        this.httpClient = httpClient;
        baseUrl = url;
        this.appId = appId;

        prefs = ctx.getSharedPreferences("UserLicense", Context.MODE_PRIVATE);
        deviceId = prefs.getString("device_id", "");
        serverClock = new SyncClock();

        // Any stored value that is not exactly 32 characters, including the empty default, is
        // replaced. A random UUID with its four dashes stripped gives 32 hex characters, and it is
        // committed synchronously.
        if (deviceId == null || deviceId.length() != 32) {
            deviceId = UUID.randomUUID().toString().replaceAll("-", "");
            prefs.edit().putString("device_id", deviceId).commit();
        }

        AccountInfo info = loadAccountInfo();
        if (info != null) {
            // server_time is stored in seconds, hence the *1000. The clock is set to it when its
            // own reading is below a fixed lower bound or behind the stored time; for example,
            // server_time 1,000 sets 1,000,000 ms when the clock reads less than that.
            if (info.serverTime != 0 && (serverClock.getTime2() < 1505800000000L || serverClock.getTime2() < info.serverTime * 1000)) {
                serverClock.setTime(info.serverTime * 1000);
            }
        }

        // Created on the constructing thread's Looper, so polling, posted error callbacks and
        // listener notifications all run on that thread.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == 1001) {
                    checkOwnership();
                }
                return true;
            }
        });
    }

    /**
     * Sends one ownership query and, through its callback, schedules the following one. Every
     * early exit except the inactive and in-flight ones queues a retry in 60 s.
     */
    public final void checkOwnership() {
        // An outstanding request owns the schedule; its callback will queue the next check.
        if (requestInFlight) {
            return;
        }

        // Removing first keeps at most one pending check after this call.
        handler.removeMessages(1001);

        if (!active) {
            return;
        }

        AccountInfo info = loadAccountInfo();
        if (info == null || info.productConfig == null || info.cidAccessToken == null) {
            handler.sendEmptyMessageDelayed(1001, 60000);
            return;
        }

        // optString yields "" for a missing key, so the empty test also covers absence.
        String singleUrl = info.productConfig.optString("single");
        if (singleUrl == null || singleUrl.equals("")) {
            handler.sendEmptyMessageDelayed(1001, 60000);
            return;
        }

        // Parameters begin with "&", so the configured URL must already carry a query.
        // URLEncoder.encode(String) uses the platform default charset.
        singleUrl += "&own=" + this.owned + "&access_token=" + URLEncoder.encode(info.cidAccessToken);
        if (userAgent != null) {
            singleUrl += "&ua=" + userAgent;
        }

        String fileUrl = singleUrl;
        try {
            URI url = new URI(singleUrl);
            fileUrl = new URI(url.getScheme(), "//" + url.getAuthority(), null).toString();

        } catch (Throwable t) {
            t.printStackTrace();
            handler.sendEmptyMessageDelayed(1001, 60000);
            return;
        }

        requestInFlight = true;
        httpClient.readFile(fileUrl, null, singleUrl, true, new DataCallback() {
            @Override
            public void onData(boolean cancelable, boolean isUrl, byte[] data) {
                // Cleared first, so a later check can start even if parsing below throws.
                requestInFlight = false;

                // The first argument is treated as a failure flag, and data is parsed only when it
                // is false.
                boolean error = cancelable;
                if (!cancelable) {
                    try {
                        JSONObject obj = new JSONObject(new String(data, "UTF8"));
                        // A code other than OK leaves owned unchanged and is not an error, so the
                        // next check comes in 60 s.
                        if (obj.getString("code").equals("OK")) {
                            boolean owned = obj.getBoolean("own");
                            LicenseManager.this.owned = owned;
                            // Fires on each OK response while active, whether or not the value
                            // changed.
                            if (ownershipListener != null && active) {
                                ownershipListener.onOwnershipChanged(owned == false);
                            }
                        }

                    } catch (Throwable t) {
                        t.printStackTrace();
                        error = true;
                    }
                }

                // Drops any check queued meanwhile so only one follow-up exists. After stopChecks
                // nothing is queued, because active is false.
                handler.removeMessages(1001);
                if (active) {
                    if (error) {
                        handler.sendEmptyMessageDelayed(1001, 10000);
                    } else {
                        handler.sendEmptyMessageDelayed(1001, 60000);
                    }
                }
            }
        });
    }

    public static class ProductInfo {
        public String cid;
        public long createTime;
        public long expire;
        public boolean trial;
        public long leftTime;
        public boolean enabled;
        public String pid;
        public String productName;
    }

    /**
     * Holds account-level and cid-level tokens separately; either side may be absent.
     */
    public static class AccountInfo {
        public String account;
        public String cid;
        public String accountAccessToken;
        public String accountRefreshToken;
        public String cidAccessToken;
        public String cidRefreshToken;
        public long serverTime;

        public ProductInfo[] products;
        public JSONObject productConfig;

        /**
         * isolate selects the server response layout. There, a single access_token/refresh_token
         * pair belongs to the cid when cid is present and to the account otherwise, and
         * product_config arrives as a JSON string. false reads the stored layout written by
         * toJson, with prefixed token keys and an embedded object.
         */
        public static AccountInfo fromJson(JSONObject obj, boolean isolate) throws JSONException {
            AccountInfo info = new AccountInfo();
            info.account = obj.optString("account", null);
            info.cid = obj.optString("cid", null);

            if (isolate) {
                if (info.cid == null) {
                    info.accountAccessToken = obj.optString("access_token", null);
                    info.accountRefreshToken = obj.optString("refresh_token", null);

                } else {
                    info.cidAccessToken = obj.optString("access_token", null);
                    info.cidRefreshToken = obj.optString("refresh_token", null);
                }

                String productConfig = obj.optString("product_config", null);
                if (productConfig != null && !productConfig.equals("")) {
                    info.productConfig = new JSONObject(productConfig);
                }

            } else {
                info.accountAccessToken = obj.optString("account_access_token", null);
                info.accountRefreshToken = obj.optString("account_refresh_token", null);
                info.cidAccessToken = obj.optString("cid_access_token", null);
                info.cidRefreshToken = obj.optString("cid_refresh_token", null);
                info.productConfig = obj.optJSONObject("product_config");
            }

            // Every product field is required; one missing key throws JSONException and aborts the
            // whole parse, which loadAccountInfo turns into null.
            JSONArray prodArr = obj.optJSONArray("products");
            if (prodArr != null) {
                int len = prodArr.length();
                info.products = new ProductInfo[len];
                for (int i = 0; i < len; i++) {
                    JSONObject productObj = prodArr.getJSONObject(i);
                    ProductInfo product = new ProductInfo();
                    product.cid = productObj.getString("cid");
                    product.createTime = productObj.getLong("create_time");
                    product.expire = productObj.getLong("expire");
                    // trial and enabled accept a boolean or an int, with any nonzero int meaning
                    // true.
                    try {
                        product.trial = productObj.getBoolean("trial");

                    } catch (Throwable tt) {
                        product.trial = productObj.getInt("trial") != 0;
                    }
                    product.leftTime = productObj.getLong("left_time");
                    try {
                        product.enabled = productObj.getBoolean("enabled");
                    } catch (Throwable tt) {
                        product.enabled = productObj.getInt("enabled") != 0;
                    }

                    product.pid = productObj.getString("pid");
                    product.productName = productObj.getString("product_name");
                    info.products[i] = product;
                }
            }

            // A missing server_time gives 0, which the constructor and merge treat as unknown.
            info.serverTime = obj.optLong("server_time", 0);

            return info;
        }

        /**
         * Mirrors fromJson(obj, false). JSONObject.put with a null value removes the key, so null
         * fields are absent and read back as null.
         */
        public JSONObject toJson() throws JSONException {
            JSONObject obj = new JSONObject();
            obj.put("account", account);
            obj.put("cid", cid);
            obj.put("account_access_token", accountAccessToken);
            obj.put("account_refresh_token", accountRefreshToken);
            obj.put("cid_access_token", cidAccessToken);
            obj.put("cid_refresh_token", cidRefreshToken);
            obj.put("product_config", productConfig);

            if (products != null) {
                JSONArray array = new JSONArray();
                for (int i = 0; i < products.length; i++) {
                    ProductInfo product = products[i];
                    JSONObject productObj = new JSONObject();
                    productObj.put("cid", product.cid);
                    productObj.put("create_time", product.createTime);
                    productObj.put("expire", product.expire);
                    productObj.put("trial", product.trial);
                    productObj.put("left_time", product.leftTime);
                    productObj.put("enabled", product.enabled);
                    productObj.put("pid", product.pid);
                    productObj.put("product_name", product.productName);
                    array.put(productObj);
                }
                obj.put("products", array);
            }

            // 0 is left out so it reads back as 0.
            if (serverTime != 0) {
                obj.put("server_time", serverTime);
            }

            return obj;
        }

        public boolean hasAccount() {
            return account != null && accountRefreshToken != null && accountAccessToken != null;
        }

        /**
         * A cid counts only when a product config is also present.
         */
        public boolean hasCid() {
            return cid != null && productConfig != null;
        }

        public boolean hasCidTokens() {
            if (!hasCid()) {
                return false;
            }

            return cidAccessToken != null && cidRefreshToken != null;
        }

        /**
         * Linear search over products; the first entry whose cid equals the current cid wins.
         */
        public ProductInfo findProductByCid() {
            if (!hasCid()) {
                return null;
            }

            if (products == null || products.length == 0) {
                return null;
            }

            for (int i = 0; i < products.length; i++) {
                if (cid.equals(products[i].cid)) {
                    return products[i];
                }
            }
            return null;
        }

        /**
         * Returns false, changing nothing, only when both sides have different non-null accounts.
         * Null account tokens from another never erase existing ones. A non-null cid, however,
         * replaces all cid fields, including tokens and config, even with nulls.
         */
        public boolean merge(AccountInfo another) {
            if (this.account != null && another.account != null) {
                if (!this.account.equals(another.account)) {
                    return false;
                }
            }

            if (another.account != null) {
                this.account = another.account;
                if (another.accountAccessToken != null) {
                    this.accountAccessToken = another.accountAccessToken;
                }

                if (another.accountRefreshToken != null) {
                    this.accountRefreshToken = another.accountRefreshToken;
                }
            }

            if (another.cid != null) {
                this.cid = another.cid;
                this.cidRefreshToken = another.cidRefreshToken;
                this.cidAccessToken = another.cidAccessToken;
                this.productConfig = another.productConfig;
            }

            // Runs after the cid block: a config without a cid still updates, while a new cid
            // without config keeps the null set at 378.
            if (another.productConfig != null) {
                this.productConfig = another.productConfig;
            }

            if (another.products != null) {
                this.products = another.products;
            }

            if (another.serverTime != 0) {
                this.serverTime = another.serverTime;
            }

            return true;
        }

        /**
         * Compares presence first: if exactly one side has a full account, or exactly one has a
         * cid, they differ. When both have accounts, the accounts must match, then the cids if
         * both have one. Two sides with neither an account nor a cid compare as the same.
         */
        public boolean isSameAccount(AccountInfo another) {
            if (another == null) {
                return false;
            }

            boolean hasAccount = hasAccount();
            boolean hasAnotherAccount = another.hasAccount();

            boolean hasCid = hasCid();
            boolean hasAnotherCid = another.hasCid();

            if (hasAccount && hasAnotherAccount) {
                if (!another.account.equals(this.account)) {
                    return false;
                }

                if (hasCid && hasAnotherCid) {
                    if (!another.cid.equals(this.cid)) {
                        return false;
                    }

                } else if (hasCid ^ hasAnotherCid){
                    return false;
                }

                return true;

            } else if (hasAccount ^ hasAnotherAccount) {
                return false;
            }

            if (hasCid && hasAnotherCid) {
                if (!another.cid.equals(this.cid)) {
                    return false;
                }

            } else if (hasCid ^ hasAnotherCid){
                return false;
            }

            return true;
        }
    }

    public interface LicenseChangeListener {
        public void onTimeChanged(long timeChanged);
        public void onAccountChanged();
    }

    public interface OwnershipListener {
        public void onOwnershipChanged(boolean owned);
    }

    public interface EmptyCallback {
    }

    public interface LoginCallback {
        public void onSuccess(AccountInfo info);
        public void onError(String code, String desc);
    }

    public interface HardwareIdCallback {
        public void onHardwareId(String hardwareId);
    }

    /**
     * baseUrl goes in the first readFile argument and the request path in the third.
     * LoginRequestCallback receives this manager and the caller's callback.
     */
    public final void postAccountRequest(String url, LoginCallback callback) {
        httpClient.readFile(baseUrl, null, url, true, new LoginRequestCallback(this, callback));
    }

    /**
     * Derives a device fingerprint by concatenating the signature hash, package name, a wifi id,
     * the CPU Serial from /proc/cpuinfo and the eth0 MAC. The string is MD5-hashed and the first
     * 16 of its 32 hex digits are delivered.
     */
    public void requestHardwareId(HardwareIdCallback callback) {
        String mac = P2PSActivate.getMac("eth0");
        // A missing MAC contributes nothing to the id.
        final String finalMac = mac == null ? "" : mac;

        Receiver wifiCallback = new Receiver() {
            @Override
            public void onReceive(String signalId) {
                // The order of parts matters; changing it gives a different id for the same
                // device.
                StringBuilder id = new StringBuilder("").append(signatureHash).append(packageName).append(signalId);

                try {
                    // read the CPU serial number from /proc/cpuinfo
                    StringBuffer Buf = new StringBuffer(2048);
                    BufferedReader BR = new BufferedReader(new FileReader("/proc/cpuinfo"));
                    char[] buffer = new char[1024];
                    while (true) {
                        int n = BR.read(buffer);
                        if (n == -1) break;
                        Buf.append(String.valueOf(buffer, 0, n));
                    }
                    BR.close();
                    String content = Buf.toString();
                    String identify = "";
                    // The match on "\nSerial" is case-sensitive; the lowercase literal only
                    // supplies the same 7-character skip length. If the line or a colon or newline
                    // is missing, or reading fails, nothing is appended and the id is still
                    // formed.
                    int inx = content.indexOf("\nSerial");
                    if (inx != -1) {
                        inx += "\nserial".length();
                        inx = content.indexOf(":", inx);
                        if (inx != -1) {
                            inx += ":".length();
                            int inxEnd = content.indexOf("\n", inx);
                            if (inxEnd != -1) {
                                identify = content.substring(inx, inxEnd).trim();
                                Log.v("CPUID", identify);
                            }
                        }
                    }
                    id.append(identify);

                } catch (Throwable e) {
                    e.printStackTrace();
                }

                id.append(finalMac);
                String hardwareId = null;
                try {
                    byte[] hashed = id.toString().getBytes();
                    MessageDigest md = MessageDigest.getInstance("MD5");
                    md.update(hashed);
                    byte[] digest = md.digest();

                    StringBuffer hexString = new StringBuffer();
                    // Each byte becomes two lowercase hex digits, zero-padded (0x0a gives "0a"),
                    // so MD5's 16 bytes give 32 characters.
                    for (int i = 0; i < digest.length; i++) {
                        int cur = digest[i] & 0xff;
                        if (cur < 0x10) {
                            hexString.append("0");
                        }
                        hexString.append(Integer.toHexString(cur));
                    }
                    hardwareId = hexString.toString();
                } catch (Exception exception) {
                }

                // Keeps 16 hex characters, that is, 8 of the 16 digest bytes.
                hardwareId = hardwareId.substring(0, 16);
                callback.onHardwareId(hardwareId);
            }
        };

        // use the cached wifi value if there is one, otherwise read it through the WifiManager
        synchronized ("") {
            // With a cached wifi id, work wrapping the callback is posted right away. Otherwise,
            // the wifi-enabled state is recorded only on the first read and AppUtils.readWifiId
            // delivers the id. Without a WifiManager, the cache is set to empty.
            if (AppUtils.wifiId != null) {
                handler.post(new ResultPoster(wifiCallback));
            } else {
                WifiManager wifiManager = (WifiManager) context.getSystemService("wifi");
                if (wifiManager != null) {
                    if (!AppUtils.wifiStateSaved) {
                        AppUtils.wifiStateSaved = true;
                        AppUtils.wifiWasEnabled = wifiManager.isWifiEnabled();
                    }
                    AppUtils.readWifiId(wifiManager, wifiCallback, handler);
                } else {
                    AppUtils.wifiId = "";
                    handler.post(new ResultNotifier(wifiCallback));
                }
            }
        }
    }

    public void refreshAccount(final AccountInfo info, String cid, String refreshToken, final LoginCallback callback) {
        if (info == null || (!info.hasCid() && !info.hasAccount())) {
            // Error paths also post through the handler, so the callback never runs inside this
            // call.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onError("NO_ACCOUNT_INFO", "Does not have account info");
                }
            });
            return;
        }

        long startNronoTime = System.nanoTime();
        long startTime = System.currentTimeMillis();

        // a cid token is only refreshed when there is no account; otherwise the account token is used
        if (cid != null && !cid.equals("")) {
            // The cid's own token is used only when the requested cid is the stored one and there
            // is no account; otherwise an account is required.
            if (info.hasCid() && cid.equals(info.cid) && !info.hasAccount()) {
                refreshToken = info.cidRefreshToken;

            } else {
                if (!info.hasAccount()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError("NO_ACCOUNT_INFO", "Does not have current account info");
                        }
                    });
                    return;
                }

                refreshToken = info.accountRefreshToken;
            }

        } else if (!info.hasAccount()) {
            // No cid requested and no account: the first check guarantees hasCid, so the stored
            // cid's token is refreshed.
            cid = info.cid;
            refreshToken = info.cidRefreshToken;

        } else {
            // With an account and no cid, the account token is refreshed and no cid is sent.
            cid = null;
            refreshToken = info.accountRefreshToken;
        }

        if (refreshToken == null || refreshToken.equals("")) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onError("NO_ACCOUNT_INFO", "Does not have current account info");
                }
            });
            return;
        }

        // Only the refresh token is URL-encoded; cid, device id and app id are appended raw. For
        // example, token t and cid c give
        // /refresh.sjs?refresh_token=t&cid=c&device_id=…&app_id=…&ver=N.
        String url = "/refresh.sjs?refresh_token=" + URLEncoder.encode(refreshToken);
        if (cid != null) {
            url += "&cid=" + cid;
        }

        url += "&device_id=" + deviceId + "&app_id=" + this.appId + "&ver=" + versionCode;

        postAccountRequest(url, callback);
    }

    /**
     * Returns null both for no stored value and for any parse failure, so corrupt data is handled
     * like no account.
     */
    public AccountInfo loadAccountInfo() {
        try {
            String infoStr = prefs.getString("AccountInfo", "");
            if (infoStr == null || infoStr.equals("")) {
                return null;
            }

            JSONObject obj = new JSONObject(infoStr);
            // Reads the stored layout, not the isolate server layout.
            AccountInfo accountInfo = AccountInfo.fromJson(obj, false);
            return accountInfo;

        } catch (Throwable tt) {
            tt.printStackTrace();
            return null;
        }
    }

    /**
     * Returns false, writing nothing, for null or for info with neither a cid nor an account. Each
     * write commits synchronously.
     */
    public boolean saveAccountInfo(AccountInfo accountInfo) {
        if (accountInfo == null) {
            return false;
        }

        if (!accountInfo.hasCid() && !accountInfo.hasAccount()) {
            return false;
        }

        String toSave = null;
        try {
            JSONObject obj = accountInfo.toJson();
            toSave = obj.toString();
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        }

        long startNronoTime = System.nanoTime();
        long startTime = System.currentTimeMillis();

        prefs.edit().putString("AccountInfo", toSave).commit();

        // LastAccount and LastCid are not removed when later info lacks them; getCid reads
        // LastCid.
        if (accountInfo.account != null) {
            prefs.edit().putString("LastAccount", accountInfo.account).commit();
        }

        if (accountInfo.cid != null) {
            prefs.edit().putString("LastCid", accountInfo.cid).commit();
        }

        // The listener runs later on the handler thread, after all commits.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (changeListener != null) {
                    changeListener.onAccountChanged();
                }
            }
        });

        return true;
    }

    /**
     * Falls back to the uid key in a second preferences file whose name ends with a space, and may
     * return null.
     */
    public String getCid() {
        String cid = prefs.getString("LastCid", null);
        if (cid == null) {
            final String PREF_NAME = "UserLicense ";
            SharedPreferences oldPrefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            String toImport = oldPrefs.getString("uid", null);
            cid = toImport;
        }

        return cid;
    }

    public void clearAccount() {
        // Stops polling first so no further check is scheduled. LastAccount and LastCid are kept.
        stopChecks();
        prefs.edit().remove("AccountInfo").commit();

        final String PREF_NAME = "UserLicense ";
        SharedPreferences oldPrefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Putting null through SharedPreferences.Editor removes the key.
        oldPrefs.edit().putString("uid", null).commit();

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (changeListener != null) {
                    changeListener.onAccountChanged();
                }
            }
        });
    }

    /**
     * isTrial forces owned to false, so the first query sends own=false; otherwise the last known
     * value is sent. If a request is already in flight, checkOwnership returns and that request's
     * callback queues the next check.
     */
    public void startChecks(boolean isTrial) {
        active = true;
        generation++;

        if (isTrial) {
            owned = false;
        }

        checkOwnership();
    }

    /**
     * A response arriving after this still sets owned from the server but, with active false,
     * neither notifies nor reschedules.
     */
    public void stopChecks() {
        active = false;
        generation++;
        owned = false;
        handler.removeMessages(1001);
    }
}
