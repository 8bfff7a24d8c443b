/*
 * Supplies the history list rows from the activity's titles array. Each row gets its text,
 * typeface and tag, and only the row at the list's checked position is highlighted. The count and
 * items come straight from the array, so it must be set before the list asks for them.
 */
package app.vod.ui;

import android.content.res.Resources;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import b00li.widget.CustomListView;

import com.torrozo.BonatvVODHistoryActivity;
import com.torrozo.R;

public class HistoryListAdapter implements CustomListView.ItemDataSource {

	public final BonatvVODHistoryActivity activity;

	public HistoryListAdapter(BonatvVODHistoryActivity activity) {
		this.activity = activity;
	}

	@Override
	public void bindView(final View view, final int position, final Object data,
			final boolean isSelected) {

		final ViewGroup viewGroup = (ViewGroup) view;
		// If the dimension cannot be read, the row falls back to a minimum height of 83 pixels.
		try {
			final Resources res = activity.getResources();
			view.setMinimumHeight(res
					.getDimensionPixelSize(R.dimen.left_listview_item_height));
		} catch (final Exception e) {
			view.setMinimumHeight(83);
		}

		final TextView tv_title = (TextView) viewGroup
				.findViewById(R.id.category_tv_title);
		if (activity.titles == null) {
			tv_title.setText("");
		}
		// Positions beyond the end of the array are left unbound.
		if (position >= activity.titles.length) {
			return;
		}
		tv_title.setText(activity.titles[position]);
		tv_title.setTypeface(activity.app.getTypeface(true));
		viewGroup.setTag(activity.titles[position]);

		// Recycled rows need the highlight cleared when they are not checked; setBackground exists
		// only from API 16, so older devices keep the previous background.
		if (position == activity.listView.getCheckedItemPosition()) {
			view.setBackgroundResource(R.drawable.category_item_selected_bg);
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

				view.setBackground(null);
			}
		}
	}

	@Override
	public int getCount() {
		return activity.titles.length;
	}

	@Override
	public Object getItem(final int pos) {
		return activity.titles[pos];
	}
}
