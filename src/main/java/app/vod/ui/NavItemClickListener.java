/*
 * Opens the screen for a tapped navigation entry: it checks the list item, reads the NavItem
 * stored in the view's tag, and starts the activity whose class name it holds.
 */
package app.vod.ui;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import app.text.format.util.FileNames;

import com.torrozo.BonatvVODActivity;

public class NavItemClickListener
		implements AdapterView.OnItemClickListener
{

	public final BonatvVODActivity activity;
	public NavItemClickListener(BonatvVODActivity activity) {
		this.activity = activity;
		
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id)
	{
		
		FileNames.newBuilder("listview in touch model =")
				.append(activity.navList.isInTouchMode())
				.append(",View Class=")
				.append(view.getClass())
				.toString();
		// Marks the row as checked before navigating, so the list shows the selection.
		activity.navList.setItemChecked(position, true);
		
		BonatvVODActivity.NavItem selectedItem = (BonatvVODActivity.NavItem)view.getTag();
		if(selectedItem != null)try
		{
			// The class name must resolve in this app; otherwise the exception is printed and
			// nothing starts.
			Class<?> cls = Class.forName(selectedItem.className);
			Intent intent = new Intent(activity, cls);
			// set keyword if cid not 0
			if(!selectedItem.id.equals('0'))
			{
				// The id must be numeric text; a nonzero category id adds the keyword and category
				// extras.
				if(Integer.parseInt(selectedItem.id) != 0)
				{
					intent.putExtra("boratv.keyword", selectedItem.name);
					intent.putExtra("boratv.cid", selectedItem.id);
					// Clears any activities above an existing instance of the target instead of
					// stacking a new copy.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				}
			}
			activity.startActivity(intent);
		}
		catch (ClassNotFoundException e)
		{
			
			e.printStackTrace();
		}
	
	}

}
