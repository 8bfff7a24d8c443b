/*
 * Gives focus to the detail activity's zoom-in button when run, and skips the request while that
 * field is still null.
 */
package app.vod.ui;

import android.widget.Button;

import com.torrozo.BonatvVODDetailActivity;

public class VodFocusRunnable implements Runnable {
    public final BonatvVODDetailActivity activity;

    public VodFocusRunnable(BonatvVODDetailActivity activity) { this.activity = activity; }

    @Override
    public void run() {
        Button button = activity.zoomInButton;
        if (button != null) {
            button.requestFocus();
        }
    }
}
