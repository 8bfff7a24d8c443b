/*
 * Opens the detail screen for a video tapped in the category grid. It uses the video stored in the
 * cell's holder and a nav path made of the search keyword plus the last category id.
 */
package app.vod.ui;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import b00li.vms.listVideo.VodInfo;
import b00li.widget.CustomGridView;

import com.torrozo.BonatvVODCategoryActivity;
import com.torrozo.BonatvVODDetailActivity;

public class VodItemClickListener implements AdapterView.OnItemClickListener {
	
	public final BonatvVODCategoryActivity activity;
	
	public VodItemClickListener(BonatvVODCategoryActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view,
			final int position, final long id) {

		VodInfo vodInfo = null;
		try {
			vodInfo = ((CustomGridView.GridItemHolder) view.getTag()).vodInfo;
		} catch (final ClassCastException e) {
			e.printStackTrace();
		}

		if (vodInfo != null) {
			final Intent intent = new Intent(activity,
					BonatvVODDetailActivity.class);
			final String vodTagID = vodInfo.getId();
			final String vodTagName = vodInfo.getName();

			String navi = activity.keyword;

			// With keyword "drama" and lastCid "7", nav becomes "drama/7"; with no category
			// selected, nav is the keyword alone.
			if (activity.lastCid != null) {
				navi += "/" + activity.lastCid;
			}
			intent.putExtra("nav", navi);
			// Type 1 goes with a single video, while playlist clicks send type 2.
			intent.putExtra("type", 1);
			intent.putExtra("info", vodInfo);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			activity.startActivity(intent);
		}
	}
}
