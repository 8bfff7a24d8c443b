/*
 * Forwards touches on the live screen to the activity's gesture detector and reports whether the
 * detector consumed them.
 */
package app.vod.ui;

import android.view.MotionEvent;
import android.view.View;

import com.torrozo.BonatvLiveActivity;

public class LiveGestureTouchListener implements View.OnTouchListener {
    public final BonatvLiveActivity activity;

    public LiveGestureTouchListener(BonatvLiveActivity activity) { this.activity = activity; }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Touches pass through unconsumed while isFullPlayback is set or no detector exists.
        if (activity.gestureDetector == null || activity.isFullPlayback) {
            return false;
        }
        // The detector's result is returned as is, so touches it does not handle still reach the
        // view.
        return activity.gestureDetector.onTouchEvent(event);
    }
}
