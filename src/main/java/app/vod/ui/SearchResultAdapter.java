/*
 * Binds the rows of the search results list from activity.displayList, showing each PlaylistInfo's
 * name and tags. A row's missing text views are skipped. The count, the item lookup and
 * SearchResultClickListener all index the same list, so a row's position maps to the same item
 * everywhere.
 */
package app.vod.ui;

import android.view.View;
import android.widget.TextView;

import b00li.vms.listPlaylist.PlaylistInfo;
import b00li.widget.CustomListView;

import com.torrozo.BonatvSearchVideosActivity;
import com.torrozo.R;

/**
 * Data source adapter for the search results list view.
 */
public class SearchResultAdapter implements CustomListView.ItemDataSource {

    public final BonatvSearchVideosActivity activity;

    public SearchResultAdapter(BonatvSearchVideosActivity activity) {
        this.activity = activity;
    }

    @Override
    public void bindView(View view, int position, Object object, boolean selected) {
        TextView nameView = (TextView) view.findViewById(R.id.tv_search_rs_name);
        TextView tagView = (TextView) view.findViewById(R.id.tv_search_rs_category);
        // The item is taken from displayList by position, and the object argument is not used.
        PlaylistInfo info = activity.displayList.get(position);
        if (nameView != null) {
            nameView.setText(info.getName());
        }
        if (tagView != null) {
            tagView.setText(info.getTags());
        }
    }

    @Override
    public int getCount() {
        return activity.displayList.size();
    }

    @Override
    public Object getItem(int position) {
        return activity.displayList.get(position);
    }
}
