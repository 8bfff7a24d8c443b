/*
 * Handles a click on an episode in the detail activity's episode list. A click on the current
 * index only switches to full screen. Any other click clears the selection marks at the old index
 * and starts the episode in the view's tag from position zero, then loads that episode's video
 * info. It records the episode as played in the in-memory list and in the play history, and paints
 * the played background in the main and floating lists. Last, it moves the selection and
 * currentEpisodeIndex to the new position.
 */
package app.vod.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import b00li.vms.listVideo.VodInfo;
import b00li.widget.GeneralListView;

import com.torrozo.BonatvVODDetailActivity;
import com.torrozo.R;

/**
 * Episode item click listener: plays the clicked episode and marks it as played.
 * Clicking the current episode switches to full screen instead.
 */
public class EpisodeClickListener implements AdapterView.OnItemClickListener {

    public final BonatvVODDetailActivity activity;

    public EpisodeClickListener(BonatvVODDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Clicking the playing episode again, for example position 3 while currentEpisodeIndex is
        // 3, does not restart it.
        if (position == activity.currentEpisodeIndex) {
            activity.switchFull(true);
            return;
        }

        // Unmark the old index in both lists now, because currentEpisodeIndex is only overwritten
        // at the end.
        BonatvVODDetailActivity.setEpisodeSelected(activity, activity.currentEpisodeIndex, false);
        BonatvVODDetailActivity.setFloatEpisodeSelected(activity, activity.currentEpisodeIndex, false);

        VodInfo vodInfo = null;
        try {
            vodInfo = (VodInfo) view.getTag();
            // Reset the resume position so the new episode starts at zero rather than where the
            // previous one stopped.
            activity.playRecord.currentPosition = 0L;
            activity.playEpisode(activity.buildPlayParams(vodInfo.getPlaypath(), vodInfo.getName()));
            // Prefer the link id, and fall back to the item's own id when no link id is set.
            activity.vodLinkId = vodInfo.getLinkId() != null ? vodInfo.getLinkId() : vodInfo.getId();
            activity.loadVideoInfo(activity.vodLinkId, "video");
        } catch (ClassCastException e) {
            e.printStackTrace();
        }

        activity.playRecord.currentEpisode = vodInfo.getNo();
        // This is read before addPlayedEpisode below, so the history entry is added only when the
        // episode was not already recorded.
        boolean alreadyPlayed = activity.playHistory.isPlayed(activity.playlistId, activity.playRecord.currentEpisode);
        view.setBackgroundResource(R.drawable.vod_detail_episodes_item_played_bg);
        // A position of -1 is not a list position, so the floating list lookup is skipped for it.
        if (activity.floatEpisodesList != null && position != -1) {
            GeneralListView.EpisodeAdapter.EpisodeHolder holder =
                    (GeneralListView.EpisodeAdapter.EpisodeHolder)
                    activity.floatEpisodesList.findViewHolderForLayoutPosition(position);
            if (holder != null && holder.itemView != null) {
                ((ViewGroup) holder.itemView).setBackgroundResource(R.drawable.vod_detail_episodes_item_played_bg);
            }
        }
        if (!BonatvVODDetailActivity.isEpisodePlayed(activity, activity.playRecord.currentEpisode)) {
            if (activity.playedEpisodes != null) {
                activity.playedEpisodes.add(Integer.valueOf(activity.playRecord.currentEpisode));
            }
        }

        if (!alreadyPlayed) {
            activity.playHistory.addPlayedEpisode(activity.playlistId, activity.playRecord.currentEpisode);
        }

        activity.floatEpisodesList.focusPosition(position, false);
        BonatvVODDetailActivity.setFloatEpisodeSelected(activity, position, true);
        BonatvVODDetailActivity.setEpisodeSelected(activity, position, true);
        activity.currentEpisodeIndex = position;
    }
}
