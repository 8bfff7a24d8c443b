/*
 * Binds the items of the home page's hot video grid from activity.vodList. Each bind casts the
 * item to VodInfo and loads its thumbnail with Universal Image Loader. It then sets the title and
 * its typeface, and sizes the image from dimension resources. The VodInfo is stored as the view
 * tag, which VodHomeItemClickListener reads back on click. When the last position is bound while
 * activity.enabled is set, focus moves to the first nav list entry and the flag is cleared, so
 * this happens once until the flag is set again.
 */
package app.vod.ui;

import com.nostra13.universalimageloader.core.ImageLoader;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import b00li.vms.listVideo.VodInfo;
import b00li.widget.CustomGridView;

import com.torrozo.BonatvVODActivity;
import com.torrozo.R;

/**
 * DataSource adapter for the hot video grid on the VOD home page.
 * Binds thumbnail, title and view tag for each VodInfo item.
 * Triggers left-nav focus when the last item is displayed.
 */
public class HotVideoGridAdapter implements CustomGridView.DataSource {

    public final BonatvVODActivity activity;

    public HotVideoGridAdapter(BonatvVODActivity activity) {
        this.activity = activity;
    }

    @Override
    public void bindView(View view, int position, Object object, boolean selected) {
        VodInfo vodInfo;
        try {
            // An item that is not a VodInfo is logged and skipped, which leaves the view unbound.
            vodInfo = (VodInfo) object;
        } catch (ClassCastException e) {
            e.printStackTrace();
            return;
        }

        // With 12 items, for example, this fires when position 11 is bound.
        if (position == activity.vodList.size() - 1 && activity.enabled) {
            if (activity.navList != null) {
                activity.navList.requestFocus();
                // Selecting and checking entry 0 makes NavListAdapter draw that row with the
                // highlight background and focus icon.
                activity.navList.setSelection(0);
                activity.navList.setItemChecked(0, true);
            }
            activity.enabled = false;
        }

        ImageView imageView = (ImageView) view.findViewById(R.id.gv_iv_icon);
        String thumbnail = vodInfo.getThumbnail();
        ImageLoader.getInstance().displayImage(
                vodInfo.getThumbnail(), imageView,
                activity.app4.imageOptions);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        TextView titleView = (TextView) view.findViewById(R.id.gv_tv_title);
        titleView.setText(vodInfo.getName());
        titleView.setTypeface(activity.app4.getTypeface(false));

        view.setTag(vodInfo);

        // The layout params are replaced on every bind, with the dimension values rounded to whole
        // pixels.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                Math.round(activity.getResources().getDimension(
                        R.dimen.home_right_bottom_gi_image_width)),
                Math.round(activity.getResources().getDimension(
                        R.dimen.home_right_bottom_gi_image_height)));

        imageView.setLayoutParams(lp);
    }

    @Override
    public int getCount() {
        return activity.vodList.size();
    }

    @Override
    public Object getItem(int position) {
        return activity.vodList.get(position);
    }

    @Override
    public View createView(View view, int position, Object object) {
        return null;
    }
}
