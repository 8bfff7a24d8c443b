/*
 * Builds the cells of the category video grid from the activity's vods list. createView inflates a
 * new cell or reuses a recycled one, looks up its views into a grid holder and stores that holder
 * as the view's tag. It then fills the cell with the rating, thumbnail and name of the video at
 * that position. The holder also keeps the video itself, which the item click listener reads back
 * from the tag. bindView does nothing, so all filling happens in createView.
 */
package app.vod.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import b00li.widget.CustomGridView;

import com.nostra13.universalimageloader.core.ImageLoader;

import com.torrozo.BonatvVODCategoryActivity;
import com.torrozo.R;

public class VodGridAdapter implements CustomGridView.DataSource {

	public final BonatvVODCategoryActivity activity;

	public VodGridAdapter(BonatvVODCategoryActivity activity) {
		this.activity = activity;
	}

	@Override
	public void bindView(final View view, final int position, final Object data,
			final boolean hasFocus) {
	}

	@Override
	public View createView(View convertView, int position, Object data) {

		CustomGridView.GridItemHolder holder;

		// A new cell is inflated without a parent, and its thumbnail is sized from the grid image
		// width and height dimensions, rounded to whole pixels.
		if (convertView == null) {
			final LayoutInflater inflater = (LayoutInflater) activity
					.getBaseContext().getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);

			convertView = (RelativeLayout) inflater.inflate(
					R.layout.vod_category_gridview_item_layout, null);
			holder = new CustomGridView.GridItemHolder();
			holder.thumbnailView = (ImageView) convertView
					.findViewById(R.id.gv_category_iv_icon);

			holder.thumbnailView.setLayoutParams(new RelativeLayout.LayoutParams(
					Math.round(activity.getBaseContext().getResources().getDimension(R.dimen.right_content_gridview_image_width)),
					Math.round(activity.getBaseContext().getResources().getDimension(R.dimen.right_content_gridview_image_height))));

			holder.thumbnailView.setScaleType(ImageView.ScaleType.CENTER_CROP);

			holder.titleView = (TextView) convertView
					.findViewById(R.id.tv_score);
			holder.subtitleView = (TextView) convertView
					.findViewById(R.id.tv_latest);

			holder.timeView = (TextView) convertView
					.findViewById(R.id.gv_tv_category_title);
			
			holder.titleView.setTypeface(activity.app.getTypeface(false));
			holder.timeView.setTypeface(activity.app.getTypeface(false));
			
			holder.thumbnailView.setScaleType(ImageView.ScaleType.CENTER_CROP);

		} else {
			// A recycled cell normally carries its holder as its tag; if it does not, the views
			// are looked up again, but on this path the typeface and scale type calls are not
			// made.
			holder = (CustomGridView.GridItemHolder) convertView.getTag();
			if (holder == null) {
				holder = new CustomGridView.GridItemHolder();
				holder.thumbnailView = (ImageView) convertView
						.findViewById(R.id.gv_category_iv_icon);

				holder.thumbnailView.setLayoutParams(new RelativeLayout.LayoutParams(
						Math.round(activity.getBaseContext().getResources().getDimension(R.dimen.right_content_gridview_image_width)),
						Math.round(activity.getBaseContext().getResources().getDimension(R.dimen.right_content_gridview_image_height))));

				holder.titleView = (TextView) convertView
						.findViewById(R.id.tv_score);
				holder.timeView = (TextView) convertView
						.findViewById(R.id.gv_tv_category_title);
				holder.subtitleView = (TextView) convertView
						.findViewById(R.id.tv_latest);

			}
		}
		// A nonzero rate is shown with the score unit string appended, so rate 8 shows "8"
		// followed by that unit; a rate of 0 hides the view but keeps its space.
		if (holder.titleView != null) {
			if (activity.vods.get(position).getRate() != 0) {
				holder.titleView.setVisibility(View.VISIBLE);
				holder.titleView.setText(activity.vods.get(position).getRate()
						+ activity.getResources().getString(R.string.app_score_unit));
			} else {
				holder.titleView.setText("");
				holder.titleView.setVisibility(View.INVISIBLE);

			}
		}
		// The subtitle view is always removed from the layout in this grid.
		if (holder.subtitleView != null) {
			holder.subtitleView.setVisibility(View.GONE);
		}

		activity.vods.get(position).getThumbnail();

		// The image loader loads the thumbnail into the view using the application's shared
		// display options.
		ImageLoader.getInstance().displayImage(
				activity.vods.get(position).getThumbnail(),
				holder.thumbnailView, activity.app.imageOptions);
		
		holder.timeView.setText(activity.vods.get(position).getName());

		// Storing the video in the holder, and the holder as the tag, is what the item click
		// listener reads on a tap; without it the tap is ignored.
		holder.vodInfo = activity.vods.get(position);

		convertView.setTag(holder);
		return convertView;
	}

	@Override
	public int getCount() {
		// The count and items are read from the vods list each time, so the grid follows that list
		// when it redraws.
		return activity.vods.size();
	}

	@Override
	public Object getItem(final int position) {
		return activity.vods.get(position);
	}

}
