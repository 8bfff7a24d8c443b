/*
 * Submits whatever text the search widget's input field holds when the bound view is clicked.
 */
package app.search.ui;

import android.view.View;

import com.torrozo.widget.SearchWidget;

public class SearchClickListener
		implements View.OnClickListener
{
	public final SearchWidget widget;
	public SearchClickListener(SearchWidget widget) {
		this.widget = widget;
	}

	@Override
	public void onClick(View v)
	{
		widget.submit(widget.searchValueView.getText().toString());
	}

}
