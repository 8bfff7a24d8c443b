package app.logging;

import android.util.Log;

import app.media.P2PManager;

/**
 * Logs the stream info of the file about to play (the detail and live screens call it before
 * addFile). StreamInfo keeps no fields, so the stream count is what there is to log.
 */
public class StreamLogger {

    public static void logFileInfo(P2PManager.VideoInfo info) {
        int streams = info.streams == null ? 0 : info.streams.length;
        Log.i("StreamLogger", "file info: " + streams + " stream(s)");
    }
}
