/*
 * Opens the detail screen for an item tapped in the history grid. It uses the item stored in the
 * cell's holder and passes the item's own saved navigation path.
 */
package app.vod.ui;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import b00li.vms.listVideo.VodInfo;
import b00li.widget.CustomGridView;

import com.torrozo.BonatvVODDetailActivity;
import com.torrozo.BonatvVODHistoryActivity;

import java.io.Serializable;

public class HistoryItemClickListener implements AdapterView.OnItemClickListener {

	public final BonatvVODHistoryActivity activity;

	public HistoryItemClickListener(BonatvVODHistoryActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view,
			final int position, final long id) {

		VodInfo vodInfo = null;
		try {
			// A tag that is not a grid holder is logged and the tap is ignored.
			vodInfo = ((CustomGridView.GridItemHolder) view.getTag()).vodInfo;
		} catch (final ClassCastException e) {
			e.printStackTrace();
		}

		if (vodInfo != null) {
			Serializable info = vodInfo;
			final Intent intent = new Intent(activity,
					BonatvVODDetailActivity.class);
			intent.putExtra("nav", vodInfo.getNav());
			// A "video" item is sent as type 1 with the item itself. Any other type is converted
			// to playlist info and sent as type 2, matching what the category listeners send.
			if (vodInfo.getVodType().equals("video")) {
				intent.putExtra("type", 1);
			} else {
				intent.putExtra("type", 2);
				info = vodInfo.toPlayListInfo();
			}
			intent.putExtra("info", info);
			// FLAG_ACTIVITY_CLEAR_TOP reuses a detail screen already in the task and closes the
			// activities above it.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			activity.startActivity(intent);
		}
	}
}
