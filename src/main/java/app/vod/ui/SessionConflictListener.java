/*
 * Handles the license manager's ownership callback for the live activity. Only a grant does
 * anything: it stops web playback, marks the activity activated and, if a message dialog exists,
 * shows the one-play-session message in it at a width fitted to the text.
 */
package app.vod.ui;

import android.view.ViewGroup;
import android.widget.TextView;

import app.license.LicenseManager;
import app.device.AppUtils;

import com.torrozo.BonatvLiveActivity;
import com.torrozo.R;

public class SessionConflictListener implements LicenseManager.OwnershipListener {
    public final BonatvLiveActivity activity;

    public SessionConflictListener(BonatvLiveActivity activity) { this.activity = activity; }

    @Override
    public void onOwnershipChanged(boolean ownershipGranted) {
        if (ownershipGranted) {
            // On grant, web playback is stopped and hasActivated is set before the one-session
            // message is shown.
            activity.webView.execWebScript("stopVideo();");
            activity.hasActivated = true;
            if (activity.msgDialog != null) {
                // The dialog's content view must be a ViewGroup that holds dialog_msg_text.
                TextView dialogMsg = (TextView) ((ViewGroup) activity.msgDialog.contentView)
                        .findViewById(R.id.dialog_msg_text);
                dialogMsg.setText(R.string.msg_one_play_session);
                // The width is measured from the same string resource that was just set as the
                // text.
                float msgWidth = AppUtils.measureTextWidth(dialogMsg,
                        activity.getResources().getString(R.string.msg_one_play_session));
                // Dialog width: message text plus three times the side margin
                float totalWidth = msgWidth + activity.getResources().getDimension(R.dimen.dialog_tv_margin_left) * 3.0f;
                // For text 600 wide and a margin of 20 the width is 660; a total that truncates to
                // 0 or less leaves the dialog unshown.
                if ((int) totalWidth > 0) {
                    activity.msgDialog.showWithWidth((int) totalWidth);
                }
            }
        }
    }
}
