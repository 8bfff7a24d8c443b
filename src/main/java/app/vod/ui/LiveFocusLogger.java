/*
 * Logs the width, height, left edge and hex id of whichever view has focus in the live activity,
 * under the tag BonatvLiveActivity; it does nothing when no view has focus.
 */
package app.vod.ui;

import android.util.Log;
import android.view.View;

import app.text.format.util.FileNames;

import com.torrozo.BonatvLiveActivity;

public class LiveFocusLogger implements Runnable {
    public final BonatvLiveActivity activity;

    public LiveFocusLogger(BonatvLiveActivity activity) { this.activity = activity; }

    @Override
    public void run() {
        View focusedView = activity.getCurrentFocus();
        if (focusedView == null) {
            return;
        }
        StringBuilder logMsg = FileNames.newBuilder("focus1 view width:")
                .append(focusedView.getWidth())
                .append(",height:")
                .append(focusedView.getHeight())
                .append(",marginLeft:")
                .append(focusedView.getLeft())
                .append(",viewId=0x")
                .append(Integer.toHexString(focusedView.getId()));
        Log.i("BonatvLiveActivity", logMsg.toString());
    }
}
