/*
 * Feeds the custom list view with live channel rows. getCount and bindView each pick one of two
 * name/id array pairs on the activity by the same flag, and bindView fills a two-text row and
 * paints it as selected when it matches the list's checked position.
 */
package app.vod.ui;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import b00li.widget.CustomListView;

import com.torrozo.BonatvLiveActivity;
import com.torrozo.R;

/**
 * List source for live channels. When isFullPlayback is set it reads the main arrays, otherwise
 * the alt arrays.
 */
public class ChannelListAdapter implements CustomListView.ItemDataSource {
    public final BonatvLiveActivity activity;

    public ChannelListAdapter(BonatvLiveActivity activity) { this.activity = activity; }

    @Override
    public Object getItem(int position) {
        // Rows carry no item object, so bindView reads everything from the activity's arrays by
        // position.
        return null;
    }

    @Override
    public int getCount() {
        if (activity.isFullPlayback) {
            // A null name array still reports one row, which bindView then shows with blank texts.
            return (activity.mainChannelNames == null) ? 1 : activity.mainChannelNames.length;
        } else {
            return (activity.altChannelNames == null) ? 1 : activity.altChannelNames.length;
        }
    }

    @Override
    public void bindView(View contentView, int position, Object data, boolean isFocused) {
        ViewGroup viewGroup = (ViewGroup) contentView;
        // The row layout must hold the name TextView as child 0 and the id TextView as child 1, or
        // these casts fail.
        TextView channelNameView = (TextView) viewGroup.getChildAt(0);
        TextView channelIdView = (TextView) viewGroup.getChildAt(1);
        String channelId;
        if (activity.isFullPlayback) {
            if (activity.mainChannelNames == null) {
                channelNameView.setText("");
                channelIdView.setText("");
                return;
            }
            // A position past the name array leaves the row's old text and background as they
            // were.
            if (position >= activity.mainChannelNames.length) {
                return;
            }
            channelNameView.setText(activity.mainChannelNames[position]);
            // The id array is read at the same position, so it must be at least as long as the
            // name array.
            channelId = activity.mainChannelIds[position];
        } else {
            if (activity.altChannelNames == null) {
                channelNameView.setText("");
                channelIdView.setText("");
                return;
            }
            if (position >= activity.altChannelNames.length) {
                return;
            }
            channelNameView.setText(activity.altChannelNames[position]);
            channelId = activity.altChannelIds[position];
        }
        channelIdView.setText(channelId);
        // The background follows the list's checked item, which ChannelClickListener sets on tap,
        // not the isFocused argument.
        if (position == activity.channelList.getCheckedItemPosition()) {
            contentView.setBackgroundResource(R.drawable.channel_list_selected_color);
        } else {
            // Clearing the drawable and then setting a transparent color removes a selected
            // background left on a recycled row.
            contentView.setBackgroundDrawable(null);
            contentView.setBackgroundColor(Color.TRANSPARENT);
        }
    }
}
