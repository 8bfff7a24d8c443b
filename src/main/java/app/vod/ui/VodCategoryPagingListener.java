package app.vod.ui;

import b00li.widget.CustomGridView;

import com.torrozo.BonatvVODCategoryActivity;

/**
 * Paging hooks for the VOD category grid.
 */
public class VodCategoryPagingListener implements CustomGridView.PageFlipListener {
    public final BonatvVODCategoryActivity activity;

    public VodCategoryPagingListener(BonatvVODCategoryActivity activity) { this.activity = activity; }

    @Override
    public void onPageFlip(int pageNumber) {
        BonatvVODCategoryActivity.updatePageIndicator(activity, pageNumber);
    }

    @Override
    public boolean canFlipPage(int pageNumber) {
        // Load the next page only while more pages remain
        if (activity.page.pageNo.intValue() < activity.page.pageCount.intValue()) {
            // The flip goes ahead only if loadData for lastCid returns true.
            return activity.loadData(activity.lastCid, false);
        }
        return false;
    }
}
