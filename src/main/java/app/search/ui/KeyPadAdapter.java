/*
 * Feeds the keypad widget's keyMap strings into a custom grid, one cell per key, showing each
 * label in the widget's typeface when one is set.
 */
package app.search.ui;

import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import b00li.widget.CustomGridView;

import com.torrozo.R;
import com.torrozo.widget.KeyPadWidget;

public class KeyPadAdapter
		implements CustomGridView.DataSource
{
	public final KeyPadWidget widget;
	public KeyPadAdapter(KeyPadWidget widget) {
		this.widget = widget;
	}

	@Override
	public View createView(View convertView, int position, Object data)
	{
		
		return null;
	}

	@Override
	public void bindView(View view, int position, Object data, boolean areSelected)
	{
		TextView tv = (TextView) view.findViewById(R.id.tv_keycode);

		// Positions past keyMap are left unbound.
		if (position < widget.keyMap.length)
		{
			tv.setText(widget.keyMap[position]);
			Typeface typeface = widget.typeface;
			if (typeface != null)
			{
				tv.setTypeface(typeface);
			}
		}
		
	}

	@Override
	public int getCount()
	{
		return widget.keyMap.length;
	}

	@Override
	public Object getItem(int position)
	{
		
		// Has no bounds check, so an index outside keyMap throws ArrayIndexOutOfBoundsException.
		return widget.keyMap[position];
	}

}
