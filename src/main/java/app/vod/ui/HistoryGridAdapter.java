/*
 * Builds the cells of the history grid from activity.historyVods. All the work happens in
 * createView, and bindView is empty. A cell is either inflated fresh or reused from convertView,
 * and its child views are cached in a GridItemHolder stored as the view tag. A reused view without
 * a tag gets a new holder. Each cell then shows the rating with its unit when it is non-zero, a
 * resume line built from the activity's format strings, the thumbnail loaded through Universal
 * Image Loader, and the title.
 */
package app.vod.ui;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import b00li.vms.listVideo.VodInfo;
import b00li.widget.CustomGridView;

import com.torrozo.BonatvVODHistoryActivity;
import com.torrozo.R;

/**
 * DataSource for the VOD history grid view.
 * Displays score/rate, playback position record, thumbnail, and title.
 */
public class HistoryGridAdapter implements CustomGridView.DataSource {

    public final BonatvVODHistoryActivity activity;

    public HistoryGridAdapter(BonatvVODHistoryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void bindView(View view, int position, Object object, boolean selected) {

    }

    @Override
    public View createView(View convertView, int position, Object object) {
        View layout;
        CustomGridView.GridItemHolder holder;

        // With no recycled view, inflate the cell and size the thumbnail from dimension resources
        // rounded to whole pixels. The score and title typefaces are set once, here.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)
                    activity.getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            layout = (RelativeLayout) inflater.inflate(R.layout.vod_history_gridview_item_layout, null);
            holder = new CustomGridView.GridItemHolder();
            holder.thumbnailView = (ImageView) layout.findViewById(R.id.gv_category_iv_icon);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    Math.round(activity.getBaseContext().getResources().getDimension(R.dimen.right_content_gridview_image_width)),
                    Math.round(activity.getBaseContext().getResources().getDimension(R.dimen.right_content_gridview_image_height)));
            holder.thumbnailView.setLayoutParams(lp);
            holder.thumbnailView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            holder.titleView = (TextView) layout.findViewById(R.id.tv_score);
            holder.subtitleView = (TextView) layout.findViewById(R.id.tv_latest);
            holder.timeView = (TextView) layout.findViewById(R.id.gv_tv_category_title);
            holder.titleView.setTypeface(activity.app.getTypeface(false));
            holder.timeView.setTypeface(activity.app.getTypeface(false));
            holder.thumbnailView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            layout = convertView;
            // A recycled cell normally carries the holder that an earlier call stored at the end
            // of this method.
            holder = (CustomGridView.GridItemHolder) layout.getTag();
            // With no holder on the tag, only the child views and the thumbnail size are looked up
            // again; the typefaces and scale type are left as the view already has them.
            if (holder == null) {
                holder = new CustomGridView.GridItemHolder();
                holder.thumbnailView = (ImageView) layout.findViewById(R.id.gv_category_iv_icon);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                        Math.round(activity.getBaseContext().getResources().getDimension(R.dimen.right_content_gridview_image_width)),
                        Math.round(activity.getBaseContext().getResources().getDimension(R.dimen.right_content_gridview_image_height)));
                holder.thumbnailView.setLayoutParams(lp);
                holder.titleView = (TextView) layout.findViewById(R.id.tv_score);
                holder.timeView = (TextView) layout.findViewById(R.id.gv_tv_category_title);
                holder.subtitleView = (TextView) layout.findViewById(R.id.tv_latest);
            }
        }

        VodInfo vodInfo = activity.historyVods.get(position);

        if (holder.titleView != null) {
            // A rate of exactly 0.0 hides the score. A rate of 7.5, for example, shows as "7.5"
            // followed by the score unit string.
            if (vodInfo.getRate() != 0.0F) {
                holder.titleView.setVisibility(View.VISIBLE);
                holder.titleView.setText(vodInfo.getRate() + activity.getResources().getString(R.string.app_score_unit));
            } else {
                holder.titleView.setText("");
                holder.titleView.setVisibility(View.INVISIBLE);
            }
        }

        // Playlist entries show the episode number, minutes and seconds, filled in that order into
        // playlistRecordText. Other types show only minutes and seconds through videoRecordText.
        // The result is parsed as HTML, so the format strings may carry markup.
        if ("playlist".equals(vodInfo.getVodType())) {
            if (holder.subtitleView != null) {
                String subtitle = String.format(activity.playlistRecordText,
                        Integer.valueOf(vodInfo.getCurrentEpisode()),
                        Integer.valueOf(BonatvVODHistoryActivity.getMinutes(activity, vodInfo.getPosition())),
                        Integer.valueOf(BonatvVODHistoryActivity.getSeconds(activity, vodInfo.getPosition())));
                holder.subtitleView.setText(Html.fromHtml(subtitle));
            }
        } else if (holder.subtitleView != null) {
            String subtitle = String.format(activity.videoRecordText,
                    Integer.valueOf(BonatvVODHistoryActivity.getMinutes(activity, vodInfo.getPosition())),
                    Integer.valueOf(BonatvVODHistoryActivity.getSeconds(activity, vodInfo.getPosition())));
            holder.subtitleView.setText(Html.fromHtml(subtitle));
        }

        vodInfo.getThumbnail();
        // Universal Image Loader loads the image into the thumbnail view asynchronously, using the
        // application's shared display options.
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(
                vodInfo.getThumbnail(), holder.thumbnailView,
                activity.app.imageOptions);
        holder.timeView.setText(vodInfo.getName());
        // Keep the item on the holder and the holder on the cell, so the next reuse of this view
        // finds both.
        holder.vodInfo = vodInfo;
        layout.setTag(holder);
        return layout;
    }

    @Override
    public int getCount() {
        return activity.historyVods.size();
    }

    @Override
    public Object getItem(int position) {
        return activity.historyVods.get(position);
    }
}
