/*
 * Handles a tap in the category list by moving the highlight to the tapped row and reloading the
 * grid. Position 0 selects sort by update time and position 1 selects sort by popularity. Any
 * other position loads the category whose id is the row's tag. Each branch returns early when that
 * choice is already active, so tapping the same entry again does not reset and reload the data.
 */
package app.vod.ui;

import android.os.Build;
import android.view.View;
import android.widget.AdapterView;

import com.torrozo.BonatvVODCategoryActivity;
import com.torrozo.R;

public class CategorySelectListener implements AdapterView.OnItemClickListener {

	public final BonatvVODCategoryActivity activity;

	public CategorySelectListener(BonatvVODCategoryActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position,
			final long id) {

		activity.listView.setItemChecked(position, true);
		if (activity.itemOffset != -1) {
			// getChildAt indexes visible children, so itemOffset is taken from the first visible
			// position; a row scrolled off-screen has no child, and the adapter clears it when it
			// is shown again. A value of -1 means nothing is highlighted yet.
			final View oldView = activity.listView.getChildAt(activity.itemOffset - activity.listView.getFirstVisiblePosition());

			if (oldView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

				oldView.setBackground(null);
			}
		}

		view.setBackgroundResource(R.drawable.category_item_selected_bg);
		// itemOffset stores the highlighted position so that the next tap can clear it.
		activity.itemOffset = position;
		new StringBuilder().append("category list in touch model =").append(activity.listView.isInTouchMode())
				.append(",View Class=").append(view.getClass()).append(",select index=")
				.append(activity.listView.getSelectedItemPosition()).toString();

		if (position == 0) {
			if (activity.sortByUpdated)
				return;
			// resetData runs before the sort flag is set and loadData is called with true.
			BonatvVODCategoryActivity.resetData(activity);
			activity.sortByUpdated = true;
			activity.loadData(null, true);
		} else if (position == 1) {
			if (activity.sortByHot)
				return;
			BonatvVODCategoryActivity.resetData(activity);
			activity.sortByHot = true;
			activity.loadData(null, true);
		} else {
			// The tag is the title string set by the list adapter; when it matches lastCid, no
			// reload is done.
			final String cid = (String) view.getTag();
			if (cid != null && cid.equals(activity.lastCid)) {
				return;
			}
			BonatvVODCategoryActivity.resetData(activity);
			activity.lastCid = (String) view.getTag();
			activity.loadData(activity.lastCid, true);
		}

	}

}
