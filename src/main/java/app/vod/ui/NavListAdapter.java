/*
 * Binds the rows of the home page's category list from activity.navItems. Each row gets a minimum
 * height, the item's name with a bold typeface, the NavItem as its tag, and its icon. On devices
 * the player does not report as a TV box, the row checked in navList gets the highlight background
 * and focus icon. Every other row gets no background and the plain icon. On TV boxes the plain
 * icon set earlier stays in place.
 */
package app.vod.ui;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import b00li.widget.CustomListView;

import com.torrozo.BonatvVODActivity;
import com.torrozo.R;

import java.util.ArrayList;

import welbetor.P2PSPlayer;

/**
 * ItemDataSource for the category/nav list in VOD home page.
 * Binds icon, title, and focus state for each NavItem.
 */
public class NavListAdapter implements CustomListView.ItemDataSource {

    public final BonatvVODActivity activity;

    public NavListAdapter(BonatvVODActivity activity) {
        this.activity = activity;
    }

    @Override
    public void bindView(View view, int position, Object object, boolean selected) {
        int imageRes;
        ViewGroup contentView = (ViewGroup) view;

        // Falls back to 83 pixels if the dimension resource cannot be read.
        try {
            view.setMinimumHeight(activity.getResources().getDimensionPixelSize(R.dimen.left_listview_item_height));
        } catch (Exception e) {
            view.setMinimumHeight(83);
        }

        ImageView imageView = (ImageView) contentView.findViewById(R.id.item_iv_icon);
        TextView textView = (TextView) contentView.findViewById(R.id.item_tv_title);

        if (activity.navItems == null) {
            imageView.setImageDrawable(null);
            textView.setText("");
        }

        // Positions past the end of navItems leave the row unbound.
        if (position >= activity.navItems.size()) return;

        textView.setText(activity.navItems.get(position).name);
        textView.setTypeface(activity.app4.getTypeface(true));
        contentView.setTag(activity.navItems.get(position));

        // An iconRes of -1 is skipped, so the image keeps the drawable it already had.
        if (activity.navItems.get(position).iconRes != -1) {
            imageView.setImageResource(activity.navItems.get(position).iconRes);
        }

        if (!P2PSPlayer.isTVBox(activity.app4)) {
            if (position == activity.navList.getCheckedItemPosition()) {
                view.setBackgroundResource(R.drawable.left_listview_item_icon);
                imageRes = activity.navItems.get(position).focusIconRes;
            } else {
                // View.setBackground exists only from API 16, so older versions keep their
                // previous background here.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    view.setBackground(null);
                }
                imageRes = activity.navItems.get(position).iconRes;
            }
            imageView.setImageResource(imageRes);
        }
    }

    @Override
    public int getCount() {
        ArrayList<BonatvVODActivity.NavItem> items = activity.navItems;
        // A null list counts as empty.
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        ArrayList<BonatvVODActivity.NavItem> items = activity.navItems;
        // Returns null for a null list or an out-of-range position instead of throwing.
        if (items == null || items.size() <= position) return null;
        return activity.navItems.get(position);
    }
}
