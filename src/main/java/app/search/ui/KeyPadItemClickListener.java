/*
 * Handles a tap on a keypad cell by reading its label, trimmed, and passing it to the search
 * activity's search widget as the new search text, provided a callback is set, the widget exists
 * and the label is not empty.
 */
package app.search.ui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.torrozo.BonatvSearchVideosActivity;
import com.torrozo.R;
import com.torrozo.widget.KeyPadWidget;

public class KeyPadItemClickListener
		implements AdapterView.OnItemClickListener
{
	public final KeyPadWidget widget;
	
	public KeyPadItemClickListener(KeyPadWidget widget) {
		this.widget = widget;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id)
	{
		if(view == null)
			return;
		TextView kCode = (TextView) view.findViewById(R.id.tv_keycode);
		if (kCode != null)
		{
			String code = kCode.getText().toString();
		}
		if (widget.keyDownCallback != null)
		{
			String code = kCode.getText().toString().trim();
			
			// The widget's callback must be the search activity, or this cast throws
			// ClassCastException.
			BonatvSearchVideosActivity activity = (BonatvSearchVideosActivity) widget.keyDownCallback;
			if ((activity.searchWidget != null && !"".equals(code)))
			{
				activity.searchWidget.setSearchText(code);
			}
		}
	}

}
