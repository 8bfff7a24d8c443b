/*
 * Forwards each message to the static SearchWidget.handleMessage with the bound widget, on the
 * thread whose looper this handler was created on.
 */
package app.search.ui;

import android.os.Handler;
import android.os.Message;

import com.torrozo.widget.SearchWidget;

public class SearchHandler extends Handler
{
	public final SearchWidget widget;
	public SearchHandler(SearchWidget widget) {
		this.widget = widget;
	}
	
	@Override
	public void handleMessage(Message msg)
	{
		
		super.handleMessage(msg);
		SearchWidget.handleMessage(widget, msg);
		
	}
}
