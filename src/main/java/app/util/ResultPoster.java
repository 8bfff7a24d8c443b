package app.util;

import shared.common.support.util.AppUtils;

import app.license.ResultCallback;

public class ResultPoster implements Runnable
{
    public final Receiver listener;

    public ResultPoster(Receiver listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (listener != null) {
            String text = AppUtils.text;
            ((ResultCallback)listener).onResult(text);
        }
    }
}
