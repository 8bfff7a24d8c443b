/*
 * Handles a tap on a related video in the detail screen. Tapping the item already at
 * currentEpisodeIndex switches to fullscreen. Any other item loads that video's info, finds or
 * creates its play-history record keyed by link id, makes it the activity's vodInfo, starts
 * playing its play path and stores the position as current.
 */
package app.vod.ui;

import android.view.View;
import android.widget.AdapterView;

import app.history.db.HistoryDatabase;

import b00li.vms.listVideo.VodInfo;

import com.torrozo.BonatvVODDetailActivity;

import java.util.Date;

public class RelatedVideoClickListener implements AdapterView.OnItemClickListener {
    public final BonatvVODDetailActivity activity;

    public RelatedVideoClickListener(BonatvVODDetailActivity activity) { this.activity = activity; }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position != activity.currentEpisodeIndex) {
            VodInfo selectedVodInfo = null;
            try {
                // The tag holds the cell's VodInfo, set by VodInfoGridAdapter.bindView. A null tag
                // throws here and is only logged, leaving selectedVodInfo null; a failing load is
                // also only logged, but selectedVodInfo stays set.
                selectedVodInfo = (VodInfo) view.getTag();
                activity.loadVideoInfo(selectedVodInfo.getId(), "video");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // When no VodInfo was read nothing plays, yet currentEpisodeIndex still moves to this
            // position below.
            if (selectedVodInfo != null) {
                // History is keyed by the link id when there is one, otherwise by the video id.
                activity.vodLinkId = selectedVodInfo.getLinkId() != null ? selectedVodInfo.getLinkId() : selectedVodInfo.getId();
                activity.playRecord = activity.playHistory.findHistory(activity.vodLinkId);
                // An existing record gets the clicked video's thumbnail.
                if (activity.playRecord != null) {
                    activity.playHistory.updateThumbnail(
                            activity.vodLinkId,
                            selectedVodInfo.getThumbnail(),
                            new Date().getTime());
                    activity.vodInfo = selectedVodInfo;
                } else {
                    // A new record starts at episode 0 and position 0, and the video itself goes
                    // to saveHistory.
                    activity.playRecord = new HistoryDatabase.HistoryEntry();
                    activity.playRecord.id = activity.vodLinkId;
                    activity.playRecord.currentEpisode = 0;
                    activity.playRecord.currentPosition = 0L;
                    activity.playRecord.lastEpisode = 0;
                    activity.vodInfo = selectedVodInfo;
                    activity.playHistory.saveHistory(selectedVodInfo);
                }
                // Both branches have set vodInfo to the tapped video, so playback uses its play
                // path and name.
                activity.playEpisode(activity.buildPlayParams(activity.vodInfo.getPlaypath(), activity.vodInfo.getName()));
            }
            activity.currentEpisodeIndex = position;
        } else {
            activity.switchFull(true);
        }
    }
}
