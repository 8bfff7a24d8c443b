package app.vod.ui;

import android.view.MotionEvent;
import android.view.View;

import com.torrozo.BonatvLiveActivity;

public class LiveGestureTouchListener implements View.OnTouchListener {
    public final BonatvLiveActivity activity;

    public LiveGestureTouchListener(BonatvLiveActivity activity) { this.activity = activity; }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Touches pass through unconsumed while inFullPlayback is set or no detector exists.
        if (activity.gestureDetector == null || activity.inFullPlayback) {
            return false;
        }
        return activity.gestureDetector.onTouchEvent(event);
    }
}
