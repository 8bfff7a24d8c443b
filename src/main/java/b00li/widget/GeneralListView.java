/*
 * Shows a RecyclerView of episodes, horizontal by default, for the detail activity, reading the
 * episode list, the current episode index and played state from that activity through the
 * listeners it is given. EpisodeAdapter binds each row with its episode number, its played
 * background and the current-episode marker, and tags the row with its VodInfo. A click on a
 * different episode clears the old selection marks, starts playback, reloads the info, marks the
 * episode played in memory, in the play history and in the grid, then selects the new index.
 * focusPosition scrolls to a position and, after a short delay, focuses its row.
 */
package b00li.widget;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.dialog.ViewHandler;

import b00li.vms.listVideo.VodInfo;

import app.vod.ui.VodListListener;
import app.vod.ui.VodListScrollListener;

import com.torrozo.BonatvVODDetailActivity;
import com.torrozo.R;

public class GeneralListView extends RecyclerView {
    public RecyclerView.LayoutManager layoutManager;
    public EpisodeSource episodeSource;
    /**
     * ViewHandler is built with this view; focusPosition posts its delayed focus request through
     * it.
     */
    public Handler handler = new ViewHandler(this);
    public ItemClickListener itemClickListener;
    public ItemSelectedListener itemSelectedListener;
    public RecyclerView.Adapter adapter;
    public int selectedIndex;
    /**
     * focusPosition skips a request whose position equals this value.
     */
    public int currentPosition = -1;
    /**
     * Row layout inflated by onCreateViewHolder; it must be set before the first row is created,
     * with a TextView as child 0 and a second child used as the current-episode marker.
     */
    public int itemLayoutId = -1;

    public GeneralListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Fixed size tells RecyclerView that item changes do not alter this view's own size, so
        // they skip a full re-measure.
        setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        setLayoutManager(layoutManager);
    }

    public class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.EpisodeHolder> {

        @Override
        public int getItemCount() {
            // The count comes from the activity's vodList, so episodeSource must be a
            // VodListListener whose activity is set.
            return ((VodListListener)episodeSource).activity.vodList.size();
        }

        @Override
        public EpisodeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new EpisodeHolder(LayoutInflater.from(getContext()).inflate(itemLayoutId, parent, false));
        }

        /** Tags the row with its VodInfo (read back on click), shows the number, the played
         *  background, and the selected icon (child 1) on the current episode. */
        @Override
        public void onBindViewHolder(EpisodeHolder holder, int position) {
            BonatvVODDetailActivity activity = ((VodListListener) episodeSource).activity;
            VodInfo vodInfo = activity.vodList.get(position);
            ViewGroup row = (ViewGroup) holder.itemView;
            row.setTag(vodInfo);
            ((TextView) row.getChildAt(0)).setText(String.valueOf(vodInfo.getNo()));
            row.setBackgroundResource(BonatvVODDetailActivity.isEpisodePlayed(activity, vodInfo.getNo())
                    ? R.drawable.vod_detail_episodes_item_played_bg : R.drawable.vod_detail_episodes_item_bg);
            row.getChildAt(1).setVisibility(position == activity.currentEpisodeIndex ? View.VISIBLE : View.INVISIBLE);
        }

        public class EpisodeHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnFocusChangeListener {

            public EpisodeHolder(View view) {
                super(view);
                view.setOnClickListener(this);
                view.setOnFocusChangeListener(this);
            }

            @Override
            public void onClick(View view) {
                // itemClickListener must be a VodListScrollListener, or the cast below throws.
                if (itemClickListener != null) {
                    int position = getAdapterPosition();
                    VodListScrollListener vodListScrollListener = (VodListScrollListener)itemClickListener;
                    // A click on the episode already current returns before anything changes;
                    // otherwise the old index loses its selected state through both selection
                    // helpers before the new episode is played.
                    if (position != vodListScrollListener.activity.currentEpisodeIndex) {
                        BonatvVODDetailActivity.setFloatEpisodeSelected(vodListScrollListener.activity, vodListScrollListener.activity.currentEpisodeIndex, false);
                        BonatvVODDetailActivity.setEpisodeSelected(vodListScrollListener.activity, vodListScrollListener.activity.currentEpisodeIndex, false);
                    } else {
                        return;
                    }
                    VodInfo vodInfo = null;
                    try {
                        vodInfo = (VodInfo) view.getTag();
                        // 點選Episode不記接續觀賞
                        vodListScrollListener.activity.playRecord.currentPosition = 0;
                        vodListScrollListener.activity.playEpisode(
                                vodListScrollListener.activity.buildPlayParams(vodInfo.getPlaypath(),
                                        vodInfo.getName()));
                        // update episode-linkId & screen
                        vodListScrollListener.activity.vodLinkId = vodInfo.getLinkId() != null ? vodInfo.getLinkId() : vodInfo.getId();
                        vodListScrollListener.activity.loadVideoInfo(vodListScrollListener.activity.vodLinkId, "video");
                    } catch (ClassCastException e) {
                        e.printStackTrace();
                    }
                    vodListScrollListener.activity.playRecord.currentEpisode = vodInfo.getNo();
                    // recordExist is read before the history is written below, so a history entry
                    // is added only when none existed for this playlist and episode.
                    boolean recordExist = vodListScrollListener.activity.playHistory.isPlayed(vodListScrollListener.activity.playlistId, vodListScrollListener.activity.playRecord.currentEpisode);
                    view.setBackgroundResource(R.drawable.vod_detail_episodes_item_played_bg);
                    CustomGridView gridView = vodListScrollListener.activity.episodesGrid;
                    // The same position in the episodes grid gets the played background too, when
                    // the grid exists and the position is valid.
                    if (gridView != null && position != -1) {
                        View cellView = gridView.getViewByPosition(position);
                        if (cellView != null)
                            cellView.setBackgroundResource(R.drawable.vod_detail_episodes_item_played_bg);
                    }
                    // The in-memory played set is appended only if the episode is not yet marked
                    // played and the set exists, which keeps entries from repeating.
                    if (!BonatvVODDetailActivity.isEpisodePlayed(vodListScrollListener.activity, vodListScrollListener.activity.playRecord.currentEpisode) && vodListScrollListener.activity.playedEpisodes != null) {
                        vodListScrollListener.activity.playedEpisodes.add(vodListScrollListener.activity.playRecord.currentEpisode);
                    }
                    if (!recordExist) {
                        String playlistId = vodListScrollListener.activity.playlistId;
                        int episodeNo = vodListScrollListener.activity.playRecord.currentEpisode;
                        vodListScrollListener.activity.playHistory.addPlayedEpisode(playlistId, episodeNo);
                    }
                    // The new index is selected in the grid and through both helpers, then stored
                    // as currentEpisodeIndex, which the next click and onBindViewHolder compare
                    // against.
                    vodListScrollListener.activity.episodesGrid.setSelection(position);
                    BonatvVODDetailActivity.setEpisodeSelected(vodListScrollListener.activity, position, true);
                    BonatvVODDetailActivity.setFloatEpisodeSelected(vodListScrollListener.activity, position, true);
                    vodListScrollListener.activity.currentEpisodeIndex = position;
                }
            }

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Only focus gain is reported, with the holder's current adapter position.
                if (hasFocus) {
                    if (itemSelectedListener != null)
                        itemSelectedListener.onItemSelected(v, getAdapterPosition());
                }
            }
        }
    }

    public interface ItemClickListener {

    }

    public interface ItemSelectedListener {
        void onItemSelected(View view, int position);
    }

    public interface EpisodeSource {

    }

    /**
     * Clicks do nothing while this listener is null.
     */
    public void setOnItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setOnItemSelectedListener(ItemSelectedListener itemSelectedListener) {
        this.itemSelectedListener = itemSelectedListener;
    }

    /**
     * Values other than horizontal or vertical are ignored; a valid one installs a new layout
     * manager in place of the old one.
     */
    public void setOrientation(int orientation) {
        if (orientation == LinearLayoutManager.HORIZONTAL)
            ;
        else if (LinearLayoutManager.VERTICAL == orientation)
            ;
        else
            return;

        layoutManager = new LinearLayoutManager(getContext(), orientation, false);
        setLayoutManager(layoutManager);
    }

    /**
     * Position -1 and the value in currentPosition are ignored. The 100 ms delay lets RecyclerView
     * lay out the row after scrollToPosition; if no holder is bound at that position by then, no
     * focus is requested. The cast requires that the adapter in use is EpisodeAdapter.
     */
    public void focusPosition(final int position, boolean focusItem) {
        if (position == -1)
            return;
        if (currentPosition == position)
            return;
        {
            layoutManager.scrollToPosition(position);

            if (focusItem) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        EpisodeAdapter.EpisodeHolder holder = (EpisodeAdapter.EpisodeHolder) findViewHolderForLayoutPosition(position);
                        if (holder != null) {
                            View itemView = holder.itemView;
                            if (itemView != null)
                                itemView.requestFocus();
                        }
                    }
                }, 100);
            }
        }
    }

}
