/*
 * Opens the detail screen for a playlist tapped in the category grid. The tapped cell's holder
 * must carry playlist info for anything to happen. The playlist sent is then taken from the
 * activity's list at the same position, together with a navigation path built from the search
 * keyword and the last category id.
 */
package app.vod.ui;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import b00li.vms.listPlaylist.PlaylistInfo;
import b00li.widget.CustomGridView;

import com.torrozo.BonatvVODCategoryActivity;
import com.torrozo.BonatvVODDetailActivity;

public class CategoryItemClickListener implements AdapterView.OnItemClickListener {

	public final BonatvVODCategoryActivity activity;

	public CategoryItemClickListener(BonatvVODCategoryActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view,
			final int position, final long id) {

		PlaylistInfo playlistInfo = null;
		try {
			// A tag that is not a grid holder is logged and leaves playlistInfo null, so the tap
			// is ignored.
			playlistInfo = ((CustomGridView.GridItemHolder) view.getTag()).playlistInfo;
		} catch (final ClassCastException e) {
			e.printStackTrace();
		}

		if (playlistInfo != null) {
			final Intent intent = new Intent(activity,
					BonatvVODDetailActivity.class);
			// The extra comes from activity.playlists by position, so that list must stay aligned
			// with the grid cells.
			final PlaylistInfo pi = activity.playlists.get(position);
			final String playlistID = pi.getId();
			final String playlistName = playlistInfo.getName();

			String navi = activity.keyword;

			// For example, keyword "movies" and lastCid "12" give nav "movies/12"; with no
			// category selected, nav is the keyword alone.
			if (activity.lastCid != null) {
				navi += "/" + activity.lastCid;
			}

			intent.putExtra("nav", navi);
			// Type 2 goes with playlist info, while the video click listener sends type 1 for a
			// single video.
			intent.putExtra("type", 2);
			intent.putExtra("info", pi);
			intent.putExtra("cid", activity.categoryId);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			activity.startActivity(intent);
		}
	}
}
