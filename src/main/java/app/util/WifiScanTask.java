/*
 * Runnable that runs a wifi scan through AppUtils.scan with the given manager, receiver and
 * handler. The call holds a lock on the shared empty string literal, so tasks running on different
 * threads do not enter the scan at the same time.
 */
package app.util;

import android.net.wifi.WifiManager;
import android.os.Handler;

import app.device.AppUtils;

public class WifiScanTask implements Runnable
{
    public final WifiManager wifiManager;
    public final Receiver listener;
    public final Handler handler;

    public WifiScanTask(WifiManager wifiManager, Receiver listener, Handler handler) {
        this.wifiManager = wifiManager;
        this.listener = listener;
        this.handler = handler;
    }

    @Override
    public void run() {
        synchronized ("") {
            AppUtils.scan(wifiManager, listener, handler);
        }
    }
}
