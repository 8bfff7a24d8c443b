/*
 * Holds the detail activity for a GeneralListView episode source, and declares no methods of its
 * own.
 */
package app.vod.ui;

import b00li.widget.GeneralListView;

import com.torrozo.BonatvVODDetailActivity;

public class VodListListener implements GeneralListView.EpisodeSource {
    public final BonatvVODDetailActivity activity;

    public VodListListener(BonatvVODDetailActivity activity) { this.activity = activity; }

}
