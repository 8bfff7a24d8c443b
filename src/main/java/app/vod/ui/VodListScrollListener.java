/*
 * Holds the detail activity for a GeneralListView item-click listener, and declares no methods of
 * its own.
 */
package app.vod.ui;

import b00li.widget.GeneralListView;

import com.torrozo.BonatvVODDetailActivity;

public class VodListScrollListener implements GeneralListView.ItemClickListener {
    public final BonatvVODDetailActivity activity;

    public VodListScrollListener(BonatvVODDetailActivity activity) { this.activity = activity; }

}
