package app.vod.ui;

import android.view.MotionEvent;
import android.view.View;

import com.torrozo.BonatvVODDetailActivity;

public class VodDetailTouchWakeListener implements View.OnTouchListener {
    public final BonatvVODDetailActivity activity;

    public VodDetailTouchWakeListener(BonatvVODDetailActivity activity) { this.activity = activity; }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Every touch retries hiding the stop info and restarts the 5000 delay for message 10015.
        // The event is not consumed.
        BonatvVODDetailActivity.retryHideStopInfo(activity);
        activity.detailHandler.removeMessages(10015);
        activity.detailHandler.sendEmptyMessageDelayed(10015, 5000);
        return false;
    }
}
