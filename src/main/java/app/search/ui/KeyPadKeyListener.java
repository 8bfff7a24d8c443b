package app.search.ui;

import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;

import com.torrozo.widget.KeyPadWidget;

/**
 * Extends D-pad movement on the keypad grid so left and right wrap across row edges.
 */
public class KeyPadKeyListener
		implements View.OnKeyListener
{
	public final KeyPadWidget widget;
	public KeyPadKeyListener(KeyPadWidget widget) {
		this.widget = widget;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event)
	{
		if (event.getAction() == KeyEvent.ACTION_DOWN)
		{
			int action = event.getAction();
			if (widget.keypadGrid != null
					&& widget.keypadGrid.getAdapter() != null)
			{
				// Nothing happens unless the grid has an adapter and a selected cell.
				int position = widget.keypadGrid.getSelectedItemPosition();
				if (widget.keypadGrid.getSelectedItemPosition() != GridView.INVALID_POSITION)
				{
					// move across row edges: left from the first column, right from the last
					if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT)
					{
						if (position == 0
								|| position == GridView.INVALID_POSITION)
							return false;
						// From the first column, left moves to the previous cell, the end of the
						// row above.
						if (position % widget.columnCount == 0)
						{
							position--;
							widget.keypadGrid.setSelection(position);
							return true;
						}

					}
					else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
					{
						if (position == 0
								|| position == GridView.INVALID_POSITION)
							return false;
						// From the last column, right moves to the next cell, the start of the row
						// below.
						if (position % widget.columnCount == widget.columnCount - 1)
						{
							position++;
							widget.keypadGrid.setSelection(position);
							return true;
						}
					}
				}
			}

		}
		// False unless a row edge was crossed above, so the grid's own key handling still runs.
		return false;
	}

}
