/*
 * Opens the detail activity for a clicked hot video, reading the VodInfo from the view tag that
 * HotVideoGridAdapter sets. A type of "video", in any letter case, is sent as type 1 with the
 * VodInfo. Any other type is converted to playlist form and sent as type 2. The nav extra is
 * always the home page label, and CLEAR_TOP brings an existing detail activity to the top.
 */
package app.vod.ui;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import b00li.vms.listVideo.VodInfo;

import com.torrozo.BonatvVODActivity;
import com.torrozo.BonatvVODDetailActivity;
import com.torrozo.R;

import java.io.Serializable;

/**
 * Item click listener for the hot video grid on the VOD home page.
 * Launches BonatvVODDetailActivity with the selected VodInfo item.
 */
public class VodHomeItemClickListener implements AdapterView.OnItemClickListener {

    public final BonatvVODActivity activity;

    public VodHomeItemClickListener(BonatvVODActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        VodInfo info = null;
        Object intentInfo = null;
        // A tag that is missing or is not a VodInfo leaves intentInfo null, so no activity starts.
        try {
            info = (VodInfo) view.getTag();
            intentInfo = info;
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (intentInfo != null) {
            Intent intent = new Intent(activity, BonatvVODDetailActivity.class);
            if ("video".equalsIgnoreCase(info.getVodType())) {
                intent.putExtra("type", 1);
            } else {
                intent.putExtra("type", 2);
                intentInfo = BonatvVODActivity.toPlaylistInfo(activity, info);
            }
            intent.putExtra("info", (Serializable) intentInfo);
            intent.putExtra("nav", activity.getResources().getString(R.string.vod_home_page_nav));
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
        }
    }
}
