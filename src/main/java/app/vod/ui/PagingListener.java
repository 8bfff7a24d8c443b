/*
 * Lets the category grid flip to the next page only while more pages remain, loading that page for
 * the current category. It also updates the page indicator with the page number the grid reports
 * after a flip.
 */
package app.vod.ui;

import b00li.widget.CustomGridView;

import com.torrozo.BonatvVODCategoryActivity;

public class PagingListener implements CustomGridView.PageFlipListener {

	public final BonatvVODCategoryActivity activity;

	public PagingListener(BonatvVODCategoryActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean canFlipPage(final int pageNo) {

		// Flips only while pages remain, and only if loadData for lastCid returns true.
		if (activity.page.pageNo < activity.page.pageCount) {
			return activity.loadData(activity.lastCid, false);
		}

		return false;
	}

	@Override
	public void onPageFlip(final int page) {
		BonatvVODCategoryActivity.updatePageIndicator(activity, page);
	}

}
