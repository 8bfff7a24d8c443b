/*
 * Hides the detail activity's dialog when that dialog is cancelled. It reads the activity's dialog
 * field at cancel time, so it hides whichever dialog the activity holds then, and it does nothing
 * when the field is null.
 */
package app.vod.ui;

import android.content.DialogInterface;

import com.torrozo.BonatvVODDetailActivity;

/**
 * Dialog cancel listener that hides the activity's dialog.
 */
public class DetailCancelListener implements android.content.DialogInterface.OnCancelListener {

    public final BonatvVODDetailActivity activity;

    public DetailCancelListener(BonatvVODDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (activity.dialog != null) {
            activity.dialog.hideDialog();
        }
    }
}
