package app.vod.ui;

import android.view.View;

import com.torrozo.BonatvVODDetailActivity;

/**
 * Runnable that reads the size, position and id of the focused view; the values are not used.
 */
public class FocusLogRunnable implements Runnable {

    public final BonatvVODDetailActivity activity;

    public FocusLogRunnable(BonatvVODDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // getCurrentFocus returns null when nothing in the window has focus. The early return
        // covers that case.
        View focused = activity.getCurrentFocus();
        if (focused == null) {
            return;
        }
        focused.getWidth();
        focused.getHeight();
        focused.getLeft();
        Integer.toHexString(focused.getId());
    }
}
