/*
 * Supplies the detail activity's episode grid from activity.vodList and binds each item view by
 * position. bindView sets the episode number and shows the new badge for recent creation dates. It
 * stores the VodInfo as the view tag, picks the played or plain background from the played-episode
 * check, and shows the playing icon only at currentEpisodeIndex. getCount and getItem read the
 * same list, so that list must stay in step with the grid.
 */
package app.vod.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import b00li.vms.listVideo.VodInfo;
import b00li.widget.CustomGridView;

import com.torrozo.BonatvVODDetailActivity;
import com.torrozo.R;

/**
 * DataSource for the episode grid.
 * Displays episode number, new badge, playing icon and played/unplayed background.
 */
public class EpisodeGridAdapter implements CustomGridView.DataSource {

    public final BonatvVODDetailActivity activity;

    public EpisodeGridAdapter(BonatvVODDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public View createView(View convertView, int position, Object object) {
        return null;
    }

    @Override
    public void bindView(View view, int position, Object object, boolean selected) {
        RelativeLayout layout = (RelativeLayout) view;
        VodInfo vodInfo = activity.vodList.get(position);
        TextView episodeText = (TextView) layout.findViewById(R.id.tv_detail_episode_text);
        episodeText.setText(String.valueOf(vodInfo.getNo()));

        ImageView newIcon = (ImageView) layout.findViewById(R.id.iv_episode_new);
        ImageView playingIcon = (ImageView) layout.findViewById(R.id.iv_icon);
        if (BonatvVODDetailActivity.isRecentDate(activity, vodInfo.getCreatedTime())) {
            newIcon.setVisibility(View.VISIBLE);
        } else {
            newIcon.setVisibility(View.INVISIBLE);
        }

        // EpisodeClickListener casts this tag back to VodInfo, so the tag must be the item itself.
        layout.setTag(vodInfo);
        boolean played = BonatvVODDetailActivity.isEpisodePlayed(activity, vodInfo.getNo().intValue());
        if (played) {
            view.setBackgroundResource(R.drawable.vod_detail_episodes_item_played_bg);
        } else {
            view.setBackgroundResource(R.drawable.vod_detail_episodes_item_bg);
        }
        // Layouts without the playing icon skip only the icon step; the background has already
        // been set.
        if (playingIcon == null) return;

        if (position == activity.currentEpisodeIndex) {
            playingIcon.setVisibility(View.VISIBLE);
        } else {
            playingIcon.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getCount() {
        return activity.vodList.size();
    }

    @Override
    public Object getItem(int position) {
        return activity.vodList.get(position);
    }
}
