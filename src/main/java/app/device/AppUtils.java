package app.device;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.widget.TextView;

import app.util.Receiver;
import app.util.ResultRelay;
import app.util.WifiScanTask;

/** Device helpers the app's code names as AppUtils: the wifi id the licence manager reads, and a text's drawn width. */
public class AppUtils {
    /** The wifi id read once (the adapter's MAC), "" when there is none; null until read. */
    public static String wifiId;
    public static boolean wifiStateSaved;
    public static boolean wifiWasEnabled;

    /** Reads the wifi id on a worker thread; the receiver gets it on the handler's thread. */
    public static void readWifiId(WifiManager wifiManager, Receiver receiver, Handler handler) {
        new Thread(new WifiScanTask(wifiManager, receiver, handler)).start();
    }

    public static void scan(WifiManager wifiManager, Receiver receiver, Handler handler) {
        if (wifiId == null) {
            String id = null;
            try {
                WifiInfo info = wifiManager.getConnectionInfo();
                id = info == null ? null : info.getMacAddress();
            } catch (Exception e) {
                e.printStackTrace();
            }
            wifiId = id == null ? "" : id;
        }
        handler.post(new ResultRelay(receiver));
    }

    public static float measureTextWidth(TextView tv, String s) {
        return tv.getPaint().measureText(s);
    }
}
