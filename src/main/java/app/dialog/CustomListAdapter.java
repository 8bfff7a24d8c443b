/*
 * Presents the dataSource of a CustomListView as a BaseAdapter and reports zero items while no
 * source is set. getView inflates a row from the layout resource held in pendingSelection when no
 * recycled view is given, then passes each row to dataSource.bindView along with whether it was
 * just inflated.
 */
package app.dialog;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import b00li.widget.CustomListView;

public class CustomListAdapter extends BaseAdapter {

    public final CustomListView listView;

    @Override
    public int getCount() {
        if (listView.dataSource == null) {
            return 0;
        }
        return listView.dataSource.getCount();
    }

    @Override
    public Object getItem(int position) {
        if (listView.dataSource == null) {
            return null;
        }
        return listView.dataSource.getItem(position);
    }

    /**
     * The row position doubles as its id.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        boolean freshlyInflated = false;
        View result = convertView;

        // -1 means no row layout is set; the recycled view, which may be null, is returned without
        // binding.
        if (listView.pendingSelection == -1) {
            return convertView;
        }

        if (listView.dataSource == null) {
            return convertView;
        }

        if (result == null) {
            result = LayoutInflater.from(listView.getContext()).inflate(listView.pendingSelection, null);
            freshlyInflated = true;
        }


        if (result != null) {
            // freshlyInflated tells bindView whether result is a new view or a recycled one it has
            // filled before.
            listView.dataSource.bindView((ViewGroup) result, position, listView.dataSource.getItem(position), freshlyInflated);
        }
        return result;
    }

    public CustomListAdapter(CustomListView listView) {
        super();
        this.listView = listView;
    }
}
