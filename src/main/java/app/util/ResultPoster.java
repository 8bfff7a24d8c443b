/*
 * When run, passes the current AppUtils.wifiId to the receiver, read at run time; a null receiver
 * skips the call.
 */
package app.util;

import app.device.AppUtils;

public class ResultPoster implements Runnable
{
    public final Receiver listener;

    public ResultPoster(Receiver listener) {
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
