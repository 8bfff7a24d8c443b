/*
 * Supplies the category grid with one cell per entry of the activity's playlists list. All cell
 * work happens in createView: it inflates the item layout or reuses a recycled view, keeps the
 * child views in a GridItemHolder stored as the view's tag, then fills in score, latest-episode
 * text, thumbnail and name for the position, while bindView does nothing. getCount and createView
 * read the same list, so it must not shrink between counting and creating cells.
 */
package app.vod.ui;

import com.nostra13.universalimageloader.core.ImageLoader;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import b00li.widget.CustomGridView;

import com.torrozo.BonatvVODCategoryActivity;
import com.torrozo.R;

public class VodCategoryAdapter implements CustomGridView.DataSource {
    public final BonatvVODCategoryActivity activity;

    public VodCategoryAdapter(BonatvVODCategoryActivity activity) { this.activity = activity; }

    @Override
    public Object getItem(int position) { return activity.playlists.get(position); }

    @Override
    public int getCount() { return activity.playlists.size(); }

    @Override
    public void bindView(View contentView, int position, Object data, boolean isFocused) {
    }

    @Override
    public View createView(View convertView, int position, Object data) {
        View content_view;
        CustomGridView.GridItemHolder holder;
        // A new view gets a holder, a fixed thumbnail size from dimension resources, centre-crop
        // scaling and the app typeface on all three text views.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getBaseContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent, so the root's layout params from the XML are not applied.
            content_view = (RelativeLayout) inflater.inflate(
                    R.layout.vod_category_gridview_item_layout, null);
            holder = new CustomGridView.GridItemHolder();
            holder.thumbnailView = (ImageView) content_view.findViewById(R.id.gv_category_iv_icon);
            holder.thumbnailView.setLayoutParams(new RelativeLayout.LayoutParams(
                    Math.round(activity.getBaseContext().getResources().getDimension(R.dimen.right_content_gridview_image_width)),
                    Math.round(activity.getBaseContext().getResources().getDimension(R.dimen.right_content_gridview_image_height))));
            holder.thumbnailView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            holder.titleView = (TextView) content_view.findViewById(R.id.tv_score);
            holder.subtitleView = (TextView) content_view.findViewById(R.id.tv_latest);
            holder.timeView = (TextView) content_view.findViewById(R.id.gv_tv_category_title);
            // Typefaces are set only on this path; a reused view keeps the ones it already has.
            holder.titleView.setTypeface(activity.app.getTypeface(false));
            holder.subtitleView.setTypeface(activity.app.getTypeface(false));
            holder.timeView.setTypeface(activity.app.getTypeface(false));
            holder.thumbnailView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            // A recycled view with no holder tag gets a new holder with the same lookups and
            // thumbnail size, but typeface and scale type are not set on this path.
            content_view = convertView;
            holder = (CustomGridView.GridItemHolder) convertView.getTag();
            if (holder == null) {
                holder = new CustomGridView.GridItemHolder();
                holder.thumbnailView = (ImageView) content_view.findViewById(R.id.gv_category_iv_icon);
                holder.thumbnailView.setLayoutParams(new RelativeLayout.LayoutParams(
                        Math.round(activity.getBaseContext().getResources().getDimension(R.dimen.right_content_gridview_image_width)),
                        Math.round(activity.getBaseContext().getResources().getDimension(R.dimen.right_content_gridview_image_height))));
                holder.titleView = (TextView) content_view.findViewById(R.id.tv_score);
                holder.subtitleView = (TextView) content_view.findViewById(R.id.tv_latest);
                holder.timeView = (TextView) content_view.findViewById(R.id.gv_tv_category_title);
            }
        }
        if (holder.titleView != null) {
            // A rate of exactly 0 hides the score; a rate of 8.5 shows "8.5" followed by the
            // score-unit string.
            if (activity.playlists.get(position).getRate().doubleValue() != 0.0) {
                holder.titleView.setVisibility(View.VISIBLE);
                holder.titleView.setText(activity.playlists.get(position).getRate()
                        + activity.getResources().getString(R.string.app_score_unit));
            } else {
                // The text is cleared as well as hidden, so a recycled cell does not keep an old
                // score.
                holder.titleView.setText("");
                holder.titleView.setVisibility(View.INVISIBLE);
            }
        }
        if (holder.subtitleView != null) {
            // latestEpisodeText is a format string that gets the episode count as a String; when
            // it is null the subtitle keeps whatever it showed before.
            if (activity.latestEpisodeText != null) {
                holder.subtitleView.setVisibility(View.VISIBLE);
                holder.subtitleView.setText(
                        (String.format(activity.latestEpisodeText,
                                String.valueOf(activity.playlists.get(position).getEpisodes()))));
            }
        }
        activity.playlists.get(position).getAssets1();
        // Passes the playlist's assets1 value, the thumbnail view and app.imageOptions to the
        // image call.
        ImageLoader.getInstance().displayImage(activity.playlists.get(position).getAssets1(),
                holder.thumbnailView, activity.app.imageOptions);
        // timeView holds the playlist name here, while titleView holds the score.
        holder.timeView.setText(activity.playlists.get(position).getName());
        // Storing the holder, with this playlist entry, as the tag lets the next reuse of this
        // view skip the lookups.
        holder.playlistInfo = activity.playlists.get(position);
        content_view.setTag(holder);
        return content_view;
    }
}
