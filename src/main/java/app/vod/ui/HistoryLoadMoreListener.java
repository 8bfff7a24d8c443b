/*
 * Loads the next history page when the grid asks to flip past its last page, while the page number
 * stays within the history store's page count.
 */
package app.vod.ui;

import b00li.widget.CustomGridView;

import com.torrozo.BonatvVODHistoryActivity;

public class HistoryLoadMoreListener
		implements CustomGridView.PageFlipListener
{
	public final BonatvVODHistoryActivity activity;
	public HistoryLoadMoreListener(BonatvVODHistoryActivity activity) {
		this.activity = activity;
	}
	@Override
	public boolean canFlipPage(int page)
	{
		// pageNo advances on every request, even beyond pageCount, where nothing more is loaded.
		activity.pageNo ++;
		if(activity.pageNo <= activity.historyStore.pageCount)
			activity.loadHistory(false);
		// Always refuses the flip, so the grid stays put while loadHistory appends rows.
		return false;
	}

	@Override
	public void onPageFlip(int page)
	{
		
	}

}
