/*
 * Marks a tapped history row as checked and moves the highlighted background from the row at
 * categoryIndex to the tapped row.
 */
package app.vod.ui;

import android.os.Build;
import android.view.View;
import android.widget.AdapterView;

import com.torrozo.BonatvVODHistoryActivity;
import com.torrozo.R;

public class HistorySelectListener implements AdapterView.OnItemClickListener {

	public final BonatvVODHistoryActivity activity;

	public HistorySelectListener(BonatvVODHistoryActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position,
			final long id) {

		activity.listView.setItemChecked(position, true);
		// A categoryIndex of -1 means no row has been highlighted yet.
		if (activity.categoryIndex != -1) {
			final View oldView = activity.listView.getChildAt(activity.categoryIndex);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

				oldView.setBackground(null);
			}
		}

		activity.listView.getChildAt(position).setBackgroundResource(R.drawable.category_item_selected_bg);
		// The tapped position is stored so that the next tap can clear its background.
		activity.categoryIndex = position;
	}

}
