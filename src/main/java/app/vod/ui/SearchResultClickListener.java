/*
 * Opens the detail activity for a clicked search result. An item whose type is "video" is
 * converted to VodInfo and sent with type 1 and the VodInfo's tags as nav. All other items are
 * sent as the PlaylistInfo itself, with type 2. FLAG_ACTIVITY_CLEAR_TOP brings an existing detail
 * activity to the top and closes the activities above it.
 */
package app.vod.ui;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import b00li.vms.listPlaylist.PlaylistInfo;
import b00li.vms.listVideo.VodInfo;

import com.torrozo.BonatvSearchVideosActivity;
import com.torrozo.BonatvVODDetailActivity;

/**
 * Item click listener for search result items.
 */
public class SearchResultClickListener implements AdapterView.OnItemClickListener {

    public final BonatvSearchVideosActivity activity;

    public SearchResultClickListener(BonatvSearchVideosActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        PlaylistInfo info = activity.displayList.get(position);
        Intent intent = new Intent(activity, BonatvVODDetailActivity.class);
        if (info.getVodType().equals("video")) {
            VodInfo vodInfo = info.toVodInfo();
            // If the conversion fails, the click ends with no navigation.
            if (vodInfo == null) {
                return;
            }
            intent.putExtra("nav", vodInfo.getTags());
            intent.putExtra("type", 1);
            intent.putExtra("info", vodInfo);
        } else {
            intent.putExtra("nav", info.getTags());
            intent.putExtra("type", 2);
            intent.putExtra("info", info);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        info.getVodType();
    }
}
