/*
 * Delivers AppUtils.wifiId, read when run rather than when built, to its receiver, if one was
 * given.
 */
package app.util;

import app.device.AppUtils;

public class ResultRelay implements Runnable
{
    public final Receiver listener;

    public ResultRelay(Receiver listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (listener != null) {
            String text = AppUtils.wifiId;
            listener.onReceive(text);
        }
    }
}
