/*
 * Extends ListView with wrap-around key selection, an auto-hide timer restarted by each key,
 * generic motion and touch event, and a scroll offset that is saved on focus loss and restored on
 * focus gain. Each of these input paths calls setAutoHide with the stored delay, which cancels any
 * pending hide and, if the target view (this list or its parent, per hideParent) is visible, posts
 * a new one that hides it and notifies the ListActionListener. The empty-view helpers add and
 * remove a TextView in the parent, so the parent must be a ViewGroup.
 */
package b00li.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

public class CustomListView extends ListView {
    /**
     * Callbacks for the auto-hide timer firing and for each key, generic motion or touch event.
     */
    public interface ListActionListener {
        void onAutoHide(boolean hide);

        void onUserInteraction();
    }

    /**
     * This class only checks the data source for null: loop navigation is active only when one is
     * set.
     */
    public interface ItemDataSource {
        int getCount();

        Object getItem(int aPosition);

        void bindView(View aView, int aPosition, Object aValue,
                      boolean newView);
    }

    public String uniqueKey;
    public boolean focusOnTouch = false;

    public ItemDataSource dataSource = null;
    public ListActionListener actionListener;

    public int pendingSelection = -1;
    public boolean loop = false;

    public Handler hideHandler;
    public boolean hideParent = false;
    public int autoHideDelay = 0;

    public int activateItemIndex = -1;

    /**
     * When true, onFocusChanged saves the top offset of lastSelectItemIndex on focus loss and
     * restores the selection at that offset on gain.
     */
    public boolean restoreScroll = false;
    public int savedTop = 0;

    public int lastVisiblePosition;

    public int lastSelectItemIndex = -1;

    public CustomListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getActivateItemIndex() {
        return activateItemIndex;
    }

    public void setActivateItemIndex(int activateItemIndex) {
        this.activateItemIndex = activateItemIndex;
    }

    public int getAutoHide() {
        return autoHideDelay;
    }

    /**
     * A delay of 0 cancels any pending hide and stops there. Otherwise the handler is created on
     * first use, and a hide is posted only while the target is visible; nothing here shows it
     * again. Example: with setAutoHide(5000) called on each key press, the hide is pushed back to
     * 5 seconds after the latest press.
     */
    public void setAutoHide(int delay) {
        autoHideDelay = delay;
        if (hideHandler != null)
            hideHandler.removeCallbacksAndMessages(null);

        if (delay == 0)
            return;

        if (hideHandler == null)
            hideHandler = new Handler();

        if (getTargetView().getVisibility() == VISIBLE) {
            hideHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    getTargetView().setVisibility(INVISIBLE);
                    if (actionListener != null)
                        actionListener.onAutoHide(true);
                }
            }, delay);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // A countdown still pending would act on a view that has left its screen.
        if (hideHandler != null)
            hideHandler.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
    }

    public int getLastSelectItemIndex() {
        return lastSelectItemIndex;
    }

    public void setLastSelectItemIndex(int lastSelectItemIndex) {
        this.lastSelectItemIndex = lastSelectItemIndex;
    }

    /**
     * The last position actually on screen, as the framework reports it.
     */
    public int getLastVisiblePosition() {
        return super.getLastVisiblePosition();
    }

    public void setLastVisiblePosition(int lastVisiblePosition) {
        this.lastVisiblePosition = lastVisiblePosition;
    }

    public boolean getLoop() {
        return loop;
    }

    public void setLoop(boolean aValue) {
        loop = aValue;
    }

    public String getUniqueKey() {
        return uniqueKey;
    }

    public void setUniqueKey(String aValue) {
        uniqueKey = aValue;
    }

    public void setHideParent(boolean aValue) {
        hideParent = aValue;
    }

    /**
     * hideParent makes the whole parent the auto-hide target; the parent is cast to View.
     */
    public View getTargetView() {
        if (hideParent)
            return (View) getParent();
        else
            return this;
    }

    public void setEmptyViewText(int resourceId) {
        String text;
        try {
            text = getResources().getString(resourceId);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
            text = "";
        }
        setEmptyViewText(text);
    }

    /**
     * null removes the current empty view from the parent. Any other text replaces it with a new
     * TextView in the parent.
     */
    public void setEmptyViewText(String text) {
        if (text == null) {
            // The current empty view must be a TextView or null, or the cast throws.
            TextView textView = (TextView) getEmptyView();
            if (textView != null) {
                textView.setText("");
                textView.setVisibility(GONE);
                ((ViewGroup)getParent()).removeView(textView);
            }
        } else {
            // The null call first removes any existing empty view, so each new text replaces the
            // old TextView rather than stacking another.
            setEmptyViewText((String) null);
            TextView textView = new TextView(getContext());
            textView.setText(text);
            ((ViewGroup)getParent()).addView(textView);
            super.setEmptyView(textView);
        }


    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void setSelectionFromTop(int position, int y) {
        super.setSelectionFromTop(position, y);
    }

    public void handleDataChanged() {
        super.handleDataChanged();
    }

    @Override
    public void onFocusChanged(boolean gainFocus, int direction,
                                  Rect previouslyFocusedRect) {
        // Read before the base call, so the position restored on focus gain is the one held before
        // the focus change.
        int selectedItemPosition = getSelectedItemPosition();
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        if (restoreScroll) {
            if (gainFocus) {
                setSelectionFromTop(selectedItemPosition, savedTop);
            } else {
                // On focus loss the top of the row at lastSelectItemIndex is saved as the offset
                // for the next restore.
                if (lastSelectItemIndex != -1 && getViewByPosition(lastSelectItemIndex) != null) {
                    savedTop = getViewByPosition(lastSelectItemIndex).getTop();
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key restarts the hide timer and reports interaction before any navigation is
        // handled.
        setAutoHide(autoHideDelay);
        if (actionListener != null)
            actionListener.onUserInteraction();
        if (!loop || dataSource == null)
            return super.onKeyDown(keyCode, event);

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_UP:
                int position = getSelectedItemPosition();
                // In loop mode, up on the first row jumps to the last row and down on the last row
                // jumps to the first. The wrap uses up the key.
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP && position == 0) {
                    setSelection(getCount() - 1);
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                        && position == getCount() - 1) {
                    setSelection(0);
                    return true;
                }
            // When no wrap applies, control falls through to the base handler for normal movement.
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        setAutoHide(autoHideDelay);
        if (actionListener != null)
            actionListener.onUserInteraction();
        return super.dispatchGenericMotionEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With focusOnTouch, a touch takes focus first, which also runs onFocusChanged and its
        // scroll restore.
        if (focusOnTouch)
            requestFocus();
        setAutoHide(autoHideDelay);
        if (actionListener != null)
            actionListener.onUserInteraction();
        return super.onTouchEvent(ev);
    }

    public void setActionListener(ListActionListener aListener) {
        actionListener = aListener;
    }

    @Override
    public void setItemChecked(int position, boolean value) {
        super.setItemChecked(position, value);
    }

    /**
     * Example: first visible position 3 with 5 children covers positions 3 to 7; position 9 yields
     * a new view from the adapter, with no convertView and not attached to the list.
     */
    public View getViewByPosition(int position) {
        final int firstListItemPosition = this.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + this.getChildCount() - 1;

        if (position < firstListItemPosition || position > lastListItemPosition) {
            return this.getAdapter().getView(position, null, this);
        } else {
            final int childIndex = position - firstListItemPosition;
            return this.getChildAt(childIndex);
        }
    }
}
