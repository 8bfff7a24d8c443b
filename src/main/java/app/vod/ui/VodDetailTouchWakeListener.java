package app.vod.ui;

import android.view.MotionEvent;
import android.view.View;

import com.torrozo.BonatvVODDetailActivity;

public class VodDetailTouchWakeListener implements View.OnTouchListener {
    public final BonatvVODDetailActivity activity;

    public VodDetailTouchWakeListener(BonatvVODDetailActivity activity) { this.activity = activity; }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Every touch retries hiding the stop info and restarts the 5000 delay for CLOSE_FLOAT_LIST.
        // The event is not consumed.
        BonatvVODDetailActivity.retryHideStopInfo(activity);
        activity.detailHandler.removeMessages(BonatvVODDetailActivity.CLOSE_FLOAT_LIST);
        activity.detailHandler.sendEmptyMessageDelayed(BonatvVODDetailActivity.CLOSE_FLOAT_LIST, 5000);
        return false;
    }
}
