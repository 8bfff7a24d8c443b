/*
 * Empties the search activity's search field on click by passing null as the text. It does nothing
 * when the activity has no search widget.
 */
package app.vod.ui;

import android.view.View;

import com.torrozo.BonatvSearchVideosActivity;
import com.torrozo.widget.SearchWidget;

/**
 * Click listener that clears the search text.
 */
public class SearchClearListener implements View.OnClickListener {

    public final BonatvSearchVideosActivity activity;

    public SearchClearListener(BonatvSearchVideosActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        SearchWidget searchWidget = activity.searchWidget;
        if (searchWidget != null) {
            searchWidget.setSearchText(null);
        }
    }
}
