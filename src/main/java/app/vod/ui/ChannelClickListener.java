/*
 * Handles a tap on a row of the live channel list: it moves the highlight and checked state from
 * the old row to the tapped one, stores the tapped row as the activity's current channel, and asks
 * the web view's script to play that index.
 */
package app.vod.ui;

import android.view.View;
import android.widget.AdapterView;

import app.text.format.util.FileNames;

import com.torrozo.BonatvLiveActivity;

public class ChannelClickListener implements AdapterView.OnItemClickListener {
    public final BonatvLiveActivity activity;

    public ChannelClickListener(BonatvLiveActivity activity) { this.activity = activity; }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The old row is unhighlighted before the new one is checked and highlighted. Only then is
        // it stored as currentChannel.
        BonatvLiveActivity.highlightChannel(activity, activity.currentChannel, false);
        activity.channelList.setItemChecked(position, true);
        BonatvLiveActivity.highlightChannel(activity, position, true);
        activity.currentChannel = position;
        // For a tap on row 3 with isFullPlayback true, the script is playByIndex(true,3, true).
        String script = FileNames.newBuilder("playByIndex(")
                .append(activity.isFullPlayback)
                .append(",")
                .append(position)
                .append(", true)")
                .toString();
        activity.webView.execWebScript(script);
    }
}
