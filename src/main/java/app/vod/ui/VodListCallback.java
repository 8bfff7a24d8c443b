/*
 * Receives the hot video list from the VMS service and connects the home page grid to it. The list
 * is stored on activity.vodList before the grid is set up, because HotVideoGridAdapter reads its
 * count and items from that field. The grid gets a transparent system selector, its own focus
 * drawable and scale values, the hot item layout with the adapter, and the click listener that
 * opens details. Errors are only printed.
 */
package app.vod.ui;

import b00li.vms.VMSCoreService;
import b00li.vms.listVideo.VodInfo;
import b00li.widget.CustomGridView;

import com.torrozo.BonatvVODActivity;
import com.torrozo.R;

import java.util.List;

/**
 * VMS library callback for loading VOD hot video list.
 * Populates the hot videos CustomGridView with HotVideoGridAdapter.
 */
public class VodListCallback implements VMSCoreService.IOnListVideosCallBack {

    public final BonatvVODActivity activity;

    public VodListCallback(BonatvVODActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onListVideo(List<VodInfo> vodInfos, VMSCoreService.Page pageInfo) {
        if (vodInfos != null) {
            vodInfos.size();
        }
        activity.vodList = vodInfos;
        activity.vodGrid = (CustomGridView) activity.findViewById(R.id.gv_hot_videos);

        // Grid setup is skipped when the current layout has no hot video grid view.
        if (activity.vodGrid != null) {
            activity.vodGrid.setClipToPadding(false);
            activity.vodGrid.setSelected(true);
            activity.vodGrid.setSelection(0);
            activity.vodGrid.setSelector(android.R.color.transparent);
            activity.vodGrid.setMySelector(R.drawable.topic_focus);
            activity.vodGrid.setMyScaleValues(1.2f, 1.1f);
            activity.vodGrid.setDataAndView(
                    new HotVideoGridAdapter(activity),
                    R.layout.hot_gridview_item_layout);
            activity.vodGrid.setOnItemClickListener(
                    new VodHomeItemClickListener(activity));
        }
    }

    @Override
    public void onError(Error error) {
        error.printStackTrace();
    }
}
