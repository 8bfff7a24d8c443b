/*
 * Hides the detail activity's dialog on click. It reads the activity's dialog field at click time,
 * so it hides whichever dialog the activity holds then, and it skips the call when the field is
 * null.
 */
package app.vod.ui;

import android.view.View;

import com.torrozo.BonatvVODDetailActivity;

/**
 * Click listener that hides the activity's dialog.
 */
public class DetailCloseClickListener implements View.OnClickListener {

    public final BonatvVODDetailActivity activity;

    public DetailCloseClickListener(BonatvVODDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (activity.dialog != null) {
            activity.dialog.hideDialog();
        }
    }
}
