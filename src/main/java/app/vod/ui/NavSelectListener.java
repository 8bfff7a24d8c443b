/*
 * Swaps the nav list icons as the selection moves. The previously selected row, remembered in
 * activity.selectedIndex, goes back to its plain icon, and the newly selected row gets its focus
 * icon. The restore runs only when selectedIndex is not -1. selectedIndex is updated last, after
 * the new icon is set.
 */
package app.vod.ui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.torrozo.BonatvVODActivity;
import com.torrozo.R;

/**
 * Item selection listener for the category/nav list.
 * Updates icon drawables to reflect selected/unselected state.
 */
public class NavSelectListener implements AdapterView.OnItemSelectedListener {

    public final BonatvVODActivity activity;

    public NavSelectListener(BonatvVODActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (activity.selectedIndex != -1) {
            View previousView = null;
            try {
                // getChildAt indexes the child views and returns null when there is no child at
                // that index; the restore is then skipped.
                previousView = activity.navList.getChildAt(activity.selectedIndex);
            } catch (Exception e) {
                // ignore
            }
            if (previousView != null) {
                ImageView icon = (ImageView) previousView.findViewById(R.id.item_iv_icon);
                icon.setImageResource(activity.navItems.get(activity.selectedIndex).iconRes);
            }
        }

        ImageView icon = (ImageView) view.findViewById(R.id.item_iv_icon);
        // A row without an icon view, or without a NavItem, leaves selectedIndex unchanged.
        if (icon == null) return;

        BonatvVODActivity.NavItem item = activity.navItems.get(position);
        if (item == null) return;

        icon.setImageResource(item.focusIconRes);
        activity.selectedIndex = position;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
