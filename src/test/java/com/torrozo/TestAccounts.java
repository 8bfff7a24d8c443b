package com.torrozo;

import android.content.Context;

import app.license.LicenseManager.AccountInfo;
import app.license.LicenseManager.ProductInfo;

import org.json.JSONObject;

import stubs.StandInServer;

/**
 * Stores an account as the app stores it (prefs "UserLicense", key "AccountInfo", the
 * AccountInfo.toJson() form): a cid with its tokens and one product whose product_config points the
 * VMS and the ownership poll at the stand-in server. Screens behind the licence begin from it.
 */
public final class TestAccounts {
    public static final String CID = "TV10001";
    public static final String ACCESS_TOKEN = "cid-access-token";

    private TestAccounts() {
    }

    /** The account, with the product valid for daysLeft more days (from the device clock). */
    public static AccountInfo account(int daysLeft) throws Exception {
        String root = StandInServer.ROOT;
        String rtmfp = StandInServer.HOST + ":" + StandInServer.PORT;
        AccountInfo info = new AccountInfo();
        info.cid = CID;
        info.cidAccessToken = ACCESS_TOKEN;
        info.cidRefreshToken = "cid-refresh-token";
        info.productConfig = new JSONObject()
                .put("single", root + "/single.sjs?pid=p1")
                .put("vms_host", root).put("vms_rtmfp_host", rtmfp).put("vms_uid", "uid1")
                .put("vms_live_cid", "live").put("vms_referer", root)
                .put("vms_vod_uid", "uid1").put("vms_vod_host", root).put("vms_vod_rtmfp", rtmfp)
                .put("vms_hot_cid", "hot").put("vms_ad_asset", "ad1").put("vms_marquee_text", "Welcome")
                .put("trial", false);
        long now = System.currentTimeMillis() / 1000;
        ProductInfo p = new ProductInfo();
        p.cid = CID;
        p.createTime = now - 86400;
        p.expire = now + daysLeft * 86400L + 3600;
        p.leftTime = p.expire - now;
        p.enabled = true;
        p.pid = "p1";
        p.productName = "TV";
        info.products = new ProductInfo[] {p};
        return info;
    }

    /** Stores account(daysLeft) where the app keeps it and returns it. */
    public static AccountInfo store(Context context, int daysLeft) throws Exception {
        AccountInfo info = account(daysLeft);
        save(context, info);
        return info;
    }

    /** Stores an account as the app keeps one whose product has run out: no cid tokens, no time left. */
    public static void storeExpired(Context context) throws Exception {
        AccountInfo info = account(-1);
        info.cidAccessToken = null;
        info.cidRefreshToken = null;
        save(context, info);
    }

    /** Stores info where the app keeps it. */
    public static void save(Context context, AccountInfo info) throws Exception {
        context.getSharedPreferences("UserLicense", Context.MODE_PRIVATE).edit()
                .putString("AccountInfo", info.toJson().toString()).commit();
    }
}
