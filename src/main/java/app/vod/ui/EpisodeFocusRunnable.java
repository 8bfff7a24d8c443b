/*
 * Moves focus to the zoom-in button when it exists, then marks currentEpisodeIndex as selected and
 * gives that grid item the played background. The grid lookup can return null when the item has no
 * view; in that case only the selection mark is applied.
 */
package app.vod.ui;

import android.view.View;

import com.torrozo.BonatvVODDetailActivity;
import com.torrozo.R;

/**
 * Runnable that focuses the zoom button and re-highlights the current episode.
 */
public class EpisodeFocusRunnable implements Runnable {

    public final BonatvVODDetailActivity activity;

    public EpisodeFocusRunnable(BonatvVODDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.zoomInButton != null) {
            activity.zoomInButton.requestFocus();
        }
        BonatvVODDetailActivity.setEpisodeSelected(activity, activity.currentEpisodeIndex, true);

        View episodeItem = activity.episodesGrid.getViewByPosition(activity.currentEpisodeIndex);
        if (episodeItem != null) {
            episodeItem.setBackgroundResource(R.drawable.vod_detail_episodes_item_played_bg);
        }
    }
}
