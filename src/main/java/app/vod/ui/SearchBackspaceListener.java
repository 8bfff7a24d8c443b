/*
 * Acts as a backspace key for the search screen's typed query: it removes the last character of
 * the shown query and, when the result differs from the pending query, stores and shows it. An
 * empty result runs search(null) at once; a non-empty one restarts the widget's timer instead.
 */
package app.vod.ui;

import android.view.View;

import com.torrozo.BonatvSearchVideosActivity;
import com.torrozo.widget.SearchWidget;

public class SearchBackspaceListener implements View.OnClickListener {
    public final BonatvSearchVideosActivity activity;

    public SearchBackspaceListener(BonatvSearchVideosActivity activity) { this.activity = activity; }

    @Override
    public void onClick(View view) {
        SearchWidget searchWidget = activity.searchWidget;
        // Nothing happens while the widget, its value view or pendingQuery is null.
        if (searchWidget != null && searchWidget.searchValueView != null && searchWidget.pendingQuery != null) {
            String query = searchWidget.searchValueView.getText().toString();
            int length = query.length();
            // An empty query is left alone, so substring never gets an end index of -1.
            if (!"".equals(query)) {
                // Drop the last character of the query
                String newQuery = query.substring(0, length - 1);
                if (!newQuery.equals(searchWidget.pendingQuery)) {
                    searchWidget.pendingQuery = newQuery;
                    searchWidget.searchValueView.setText(newQuery);
                    if ("".equals(searchWidget.pendingQuery)) {
                        ((BonatvSearchVideosActivity) searchWidget.callback).search(null);
                    } else {
                        searchWidget.restartTimer();
                    }
                }
            }
        }
    }
}
