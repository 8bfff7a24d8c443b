/*
 * Supplies a related-videos grid from a given list of VodInfo items. createView returns null, so
 * all work is in bindView: it fills an existing cell with the item's thumbnail through
 * ImageLoader, its name in the app typeface and a fixed thumbnail size, then stores the VodInfo as
 * the cell's tag.
 */
package app.vod.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import b00li.vms.listVideo.VodInfo;
import b00li.widget.CustomGridView;

import com.torrozo.BonatvVODDetailActivity;
import com.torrozo.R;

import java.util.List;

public class VodInfoGridAdapter implements CustomGridView.DataSource {
    /**
     * The list is kept by reference, so getItem and getCount read the caller's list directly.
     */
    public final List<VodInfo> videos;
    public final BonatvVODDetailActivity activity;

    public VodInfoGridAdapter(BonatvVODDetailActivity activity, List<VodInfo> videos) { this.activity = activity; this.videos = videos; }

    @Override
    public Object getItem(int position) { return videos.get(position); }

    @Override
    public int getCount() { return videos.size(); }

    @Override
    public void bindView(View contentView, int position, Object data, boolean isFocused) {
        VodInfo vodInfo;
        // When data is not a VodInfo the cell is left as it was.
        try {
            vodInfo = (VodInfo) data;
        } catch (ClassCastException ex) {
            ex.printStackTrace();
            return;
        }
        // The cell layout must contain gv_iv_icon and gv_tv_title.
        ImageView thumbnailView = (ImageView) contentView.findViewById(R.id.gv_iv_icon);
        vodInfo.getThumbnail();
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(vodInfo.getThumbnail(), thumbnailView, activity.application.imageOptions);
        thumbnailView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        TextView titleView = (TextView) contentView.findViewById(R.id.gv_tv_title);
        titleView.setText(vodInfo.getName());
        titleView.setTypeface(activity.application.getTypeface(false));
        // The VodInfo stored as the tag is what RelatedVideoClickListener reads back on click.
        contentView.setTag(vodInfo);
        // The size is applied as LinearLayout params, so the thumbnail's parent must be a
        // LinearLayout.
        thumbnailView.setLayoutParams(new LinearLayout.LayoutParams(
                Math.round(activity.getResources().getDimension(R.dimen.vod_detail_bottom_gi_image_width)),
                Math.round(activity.getResources().getDimension(R.dimen.vod_detail_bottom_gi_image_height))));
    }

    @Override
    public View createView(View contentView, int position, Object data) {
        return null;
    }
}
