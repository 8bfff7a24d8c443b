/*
 * Extends GridView with an adapter built from a caller-supplied DataSource, endless-scroll paging
 * through a PageFlipListener, and a focus frame drawn over the selected cell. setDataAndView wraps
 * the DataSource in a BaseAdapter whose getView inflates the layout id and then binds the row or
 * hands creation to the source. While a measure pass runs (isOnMeasure is set in onMeasure and
 * cleared in onLayout), getView returns a fresh unbound inflation instead. Each constructor
 * installs an EndlessScrollListener whose onLoadMore asks the page-flip listener before flipping.
 * On every dispatchDraw with a selector drawable set, the selected child is scaled, drawn last
 * through getChildDrawingOrder and framed by the drawable, and the child scaled before it is
 * restored first.
 */
package b00li.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.dialog.EndlessScrollListener;
import app.util.DisplayUnits;

import b00li.vms.listPlaylist.PlaylistInfo;
import b00li.vms.listVideo.VodInfo;

public class CustomGridView extends GridView {
    /**
     * Each of the three constructors ends in _initScrollListener, so clipping, drawing order and
     * the scroll listener are in place before any adapter is set.
     */
    public CustomGridView(Context context) {
        super(context);
        this._initScrollListener();
    }

    public CustomGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this._initScrollListener();
    }

    public CustomGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this._initScrollListener();
    }

    // interface & internal class
    public interface ActionListener {
    }

    /**
     * Supplies the items the adapter shows. bindView fills a view with item data and gets new_view
     * true only when the adapter has just inflated it; createView replaces inflate-and-bind when
     * custom inflation was requested.
     */
    public interface DataSource {
        public int getCount();
        public Object getItem(int position);
        public void bindView(View view, int position, Object item, boolean new_view);
        public View createView(View parent, int position, Object item);
    }

    /**
     * canFlipPage gates both the load-more callback and the delayed scroll adjustment; onPageFlip
     * receives the total item count, which is the position of the first item of the next page.
     */
    public interface PageFlipListener {
        public boolean canFlipPage(int toPage);
        public void onPageFlip(int toPage);
    }

    public static class GridItemHolder {
        public VodInfo vodInfo;
        public PlaylistInfo playlistInfo;
        public ImageView thumbnailView;
        public TextView titleView;
        public TextView subtitleView;
        public TextView timeView;
    }

    /**
     * -1 means no layout was set; getView then returns the recycled view unchanged, which may be
     * null.
     */
    public int _viewResourceId = -1;
    public DataSource _dataList;
    public ActionListener _viewAction;
    public boolean _loop = false;
    public PageFlipListener _iPageFlip;
    public EndlessScrollListener _endlessScrollListener;
    public Handler _handler;
    /**
     * When false, setFlipOffsetPixel does nothing.
     */
    public boolean _adjustScrollHeight = false;
    public boolean _customInflate = false;

    /**
     * Scale applied to the selected child while the grid has focus; 1.0 leaves it at its natural
     * size.
     */
    public float mMyScaleX = 1.0f;
    public float mMyScaleY = 1.0f;
    /**
     * Padding reported by the selector drawable, added on each side of the selected child's rect;
     * replaced by setMySelector.
     */
    public Rect mMySelectedPaddingRect = new Rect();
    public int mPlayIconMargin;
    /**
     * Index among the current children, not an adapter position, of the child drawn last; -1 when
     * indexOfChild cannot find the selected view, which turns reordering off.
     */
    public int selectedChildIndex = 0;
    public int _firstPositionTop = 0;
    
    /**
     * True between onMeasure and the next onLayout; getView then returns unbound views that serve
     * only for sizing.
     */
    public boolean isOnMeasure;
    
    public void setAdjustScrollHeight(boolean s) {
        this._adjustScrollHeight = s;
    }

    /**
     * Installs the adapter first, then stores the page-flip listener that the scroll listener
     * consults.
     */
    public void setDataAndViewPage(DataSource ds, PageFlipListener iPage, int resourceId, boolean customInflate) {
        this._customInflate = customInflate;
        this.setDataAndView(ds, resourceId, customInflate);
        this._iPageFlip = iPage;
    }
    
    /**
     * Variant without custom inflation; the page listener is stored after the adapter is replaced.
     */
    public void setDataAndViewPage(DataSource ds, PageFlipListener iPage, int resourceId) {
        this.setDataAndView(ds, resourceId);
        this._iPageFlip = iPage;
    }

    /**
     * Replaces the adapter on each call. The adapter reads _dataList and _viewResourceId from this
     * grid every time it is asked, so later changes to those fields show after notifyDataChanged
     * without a new adapter, while customInflate is captured as a final value at this call.
     */
    public void setDataAndView(DataSource _ds, int resourceId, final boolean customInflate) {
        this._dataList = _ds;
        this._viewResourceId = resourceId;
        this._customInflate = customInflate;
        BaseAdapter baseAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                if (_dataList == null) return 0;
                return _dataList.getCount();
            }

            @Override
            public Object getItem(int position) {
                if (_dataList == null) return null;
                return _dataList.getItem(position);
            }

            @Override
            public long getItemId(int position) {
                // Ids are positions, so an id does not follow its item when the data shifts.
                return position;
            }

            @Override
            public View getView(int position, View _view, ViewGroup parent) {

                if (_viewResourceId == -1) {
                    // nothing to create
                    return _view;
                }
                if (_dataList == null) {
                    // no data source
                    return _view;
                }
                // During measurement a fresh, unbound inflation is returned and convertView is
                // ignored, so measuring never calls into the data source.
                if (isOnMeasure) {
                	return LayoutInflater.from(getContext()).inflate(_viewResourceId, null);
                }
                // With custom inflation the data source gets the recycled view, possibly null, and
                // builds or reuses the row itself; bindView is not called.
                if (customInflate) {
                    return _dataList.createView(_view, position, _dataList.getItem(position));
                }
                // isNew is true only when convertView was null and this call inflated the view.
                boolean isNew = false;
                if (_view == null) {
                    isNew = true;
                    _view = LayoutInflater.from(getContext()).inflate(_viewResourceId, null);
                }
                if (_view != null) {
                    _dataList.bindView(_view, position, _dataList.getItem(position), isNew);
                }
                return _view;
            }
        };
        this.setAdapter(baseAdapter);
    }
    
    /**
     * In this variant the recycled or new view is prepared before the measuring check, and during
     * measurement it is replaced by a fresh inflation; the custom-inflation path is absent and
     * _customInflate is left as it was.
     */
    public void setDataAndView(DataSource _ds, int resourceId) {
        this._dataList = _ds;
        this._viewResourceId = resourceId;

        BaseAdapter baseAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                if (_dataList == null) return 0;
                return _dataList.getCount();
            }

            @Override
            public Object getItem(int position) {
                if (_dataList == null) return null;
                return _dataList.getItem(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View _view, ViewGroup parent) {

                if (_viewResourceId == -1) {
                    // nothing to create
                    return _view;
                }
                if (_dataList == null) {
                    // no data source
                    return _view;
                }
                boolean isNew = false;
                if (_view == null) {
                    // create default view
                    isNew = true;
                    _view = LayoutInflater.from(getContext()).inflate(_viewResourceId, null);
                }
                
                if (isOnMeasure) {
                	_view = LayoutInflater.from(getContext()).inflate(_viewResourceId, null);
                	return _view;
                }
                
                if (_view != null) {
                    _dataList.bindView(_view, position, _dataList.getItem(position), isNew);
                }
                return _view;
            }
        };
        this.setAdapter(baseAdapter);
    }

    public void refresh() {
    }

    private void _initScrollListener() {
        // Turning off child and padding clipping lets an enlarged selected child and its frame
        // draw past cell and padding bounds.
        this.setClipChildren(false);
        this.setClipToPadding(false);
        // getChildDrawingOrder draws the selected child last.
        this.setChildrenDrawingOrderEnabled(true);

        // Guard so the listener is created only once per grid.
        if (this._endlessScrollListener != null) return;

        int visibleThreshold = 20;
        int startPage = 0;

        this._endlessScrollListener = new EndlessScrollListener(visibleThreshold, startPage) {
            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            @Override
            public void setFlipOffsetPixel(final int offset) {
                // Returns early when there is no page listener, when height adjustment is off,
                // below Honeycomb (setScrollY needs that level), or when the next page is refused.
                if (_iPageFlip == null) return;
                if (!_adjustScrollHeight) return;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) return;
                if (!_iPageFlip.canFlipPage(currentPage+1)) return;

                // The adjustment runs 500 ms later and reads the children as they are at that
                // moment. When no child shows the last visible position, nothing scrolls.
                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getChildAt(getLastVisiblePosition() - getFirstVisiblePosition()) == null) {
                            // nothing to scroll
                        } else {
                            // Example: a grid 600 px high whose last visible child ends at 550 px,
                            // with a first child 120 px tall, leaves 50 px below; that falls 70 px
                            // short, so the scroll goes to offset + 70.
                            int totalH = getHeight();
                            int visibleH = getChildAt(getLastVisiblePosition() - getFirstVisiblePosition()).getBottom();
                            int thumbnailHeight = getChildAt(0).getHeight();
                            if ((totalH - visibleH) < thumbnailHeight) {
                                // Scrolls to offset plus the amount by which the room below the
                                // last visible child falls short of the first child's height.
                                setScrollY(offset + (thumbnailHeight - (totalH - visibleH)));
                            }
                        }
                    }
                }, 500);
            }

            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // With no page listener the request is only logged; with one that refuses the
                // page, nothing happens.
                if (_iPageFlip != null) {
                    if (_iPageFlip.canFlipPage(page)) {
                        // Triggered only when new data needs to be appended to the list; the
                        // indicator takes the position of the first item of the new page.
                        _iPageFlip.onPageFlip(totalItemsCount);
                    }
                } else {
                    Log.d("gridView", "no page flip");
                }
            }
        };
        this._endlessScrollListener.scrollCallback = new EndlessScrollListener.ScrollCallback() {
        };
        this.setOnScrollListener(_endlessScrollListener);
    }

    /**
     * Selector frame drawn around the selected child; null stops dispatchDraw from calling
     * drawSelector.
     */
    public Drawable mMySelectedDrawable = null;
    /**
     * The child currently enlarged, kept so unScalePrevView can restore it before another child is
     * scaled.
     */
    public View mMySelectedView = null;

    public int mMyVerticalSpacing = 0;

    public Rect mTmpSelectedRect = new Rect();
    public Rect mTmpGridViewRect = new Rect();

    /**
     * Unlike the base method, the child is not moved in the child list; only its index is recorded
     * for getChildDrawingOrder and a redraw is requested, so child order and adapter positions
     * stay intact.
     */
    @Override
    public void bringChildToFront(View child) {
        this.selectedChildIndex = indexOfChild(child);
        postInvalidate();
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // Children are drawn first so the selector frame lies on top of them.
        super.dispatchDraw(canvas);

        if (mMySelectedDrawable == null) {
            return;
        }
        drawSelector(canvas);
    }

    public void drawSelector(Canvas c) {
        View selectedView = this.getSelectedView();
        // Runs on every draw, even without a selection, so selectedChildIndex resets to -1 when
        // nothing is selected.
        bringChildToFront(selectedView);
        // Without focus nothing is scaled or framed; the enlarged child is restored only on focus
        // loss or when another child is scaled.
        if (this.isFocused() && selectedView != null) {
            scaleCurrentView();

            Rect selectedRect = mTmpSelectedRect;
            selectedView.getGlobalVisibleRect(selectedRect);

            Rect gridViewRect = mTmpGridViewRect;
            getGlobalVisibleRect(gridViewRect);

            // Each side is widened by the drawable's own padding plus the value DisplayUnits.dpToPx
            // returns for 3.0f. The temporary rects are reused so drawing allocates nothing.
            selectedRect.top = selectedRect.top - (mMySelectedPaddingRect.top + DisplayUnits.dpToPx(getContext(), 3.0f));
            selectedRect.left = selectedRect.left - (mMySelectedPaddingRect.left + DisplayUnits.dpToPx(getContext(), 3.0f));
            selectedRect.right = selectedRect.right + (mMySelectedPaddingRect.right + DisplayUnits.dpToPx(getContext(), 3.0f));
            selectedRect.bottom = selectedRect.bottom + (mMySelectedPaddingRect.bottom + DisplayUnits.dpToPx(getContext(), 3.0f));

            // Both rects are in window coordinates; subtracting the grid's global origin moves the
            // frame into this grid's canvas. Example: a child at global (210, 340) in a grid at
            // global (200, 300) is framed from (10, 40), less the padding.
            selectedRect.offset(-gridViewRect.left, -gridViewRect.top);

            mMySelectedDrawable.setBounds(selectedRect);
            mMySelectedDrawable.draw(c);
        }
    }

    /**
     * The old child is restored before the new one is scaled, so at most one child is enlarged at
     * a time; with an unchanged selection the same child is reset and scaled again.
     */
    public void scaleCurrentView() {
        View selectedView = getSelectedView();
        unScalePrevView();
        if (selectedView != null) {
            selectedView.setScaleX(mMyScaleX);
            selectedView.setScaleY(mMyScaleY);
            mMySelectedView = selectedView;
        }
    }

    // Swap the selected child with the last one so it is drawn on top
    @Override
    public int getChildDrawingOrder(int childCount, int i) {
        // Example: with 5 children and the selection at index 1, slot 4 draws child 1 and slot 1
        // draws child 4, while the others keep their order. With -1, or when the selection is
        // already last, the order stays as given.
        if (selectedChildIndex != -1) {
            if ( i == (childCount - 1)) {
                return selectedChildIndex;
            }
            if (i == selectedChildIndex) {
                return childCount - 1;
            }
        }
        return i;
    }

    /**
     * Returns the remembered child to scale 1.0 and forgets it. When that child is a
     * RelativeLayout whose second child is a TextView, that text is set to red.
     */
    public void unScalePrevView() {
        if (mMySelectedView != null) {

            if (mMySelectedView instanceof RelativeLayout) {
                View textView = ((RelativeLayout) mMySelectedView).getChildAt(1);
                if (textView instanceof TextView) {
                    ((TextView) textView).setTextColor(Color.RED);
                }
            }

            mMySelectedView.setScaleX(1.0f);
            mMySelectedView.setScaleY(1.0f);
            mMySelectedView = null;
        }
    }

    public void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        // On focus loss the enlarged child is restored and a layout requested; on focus gain
        // nothing extra happens here.
        if (!gainFocus) {
            unScalePrevView();
            requestLayout();
        }
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }

    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
    	// Set before the base measure so the adapter views built for sizing are unbound
    	// inflations; onLayout clears it.
    	isOnMeasure = true;
    	super.onMeasure(widthSpec, heightSpec);
    }
    
    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
    	isOnMeasure = false;
        super.onLayout(changed, l, t, r, b);
    }

    public int getMyVerticalSpacing() {
        return mMyVerticalSpacing;
    }

    public void setMyVerticalSpacing(int mMyVerticalSpacing) {
        this.mMyVerticalSpacing = mMyVerticalSpacing;
    }

    /**
     * Loads the selector and caches its padding, which drawSelector adds on each side of the
     * selected child.
     */
    public void setMySelector(int resId) {
        mMySelectedDrawable = getResources().getDrawable(resId);
        mMySelectedPaddingRect = new Rect();
        mMySelectedDrawable.getPadding(mMySelectedPaddingRect);
    }

    public void setMyScaleValues(float x, float y) {
        mMyScaleX = x;
        mMyScaleY = y;
    }

    /**
     * Without a drawable, dispatchDraw no longer calls drawSelector, so no child is scaled or
     * framed afterwards; a child already enlarged stays so until unScalePrevView runs.
     */
    public void emptyMySelector() {
        mMySelectedDrawable = null;
    }

    public void notifyDataChanged() {
        // The adapter must be a BaseAdapter, as setDataAndView installs; any other adapter type
        // makes the cast throw.
        BaseAdapter adapter = (BaseAdapter)getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void setActionListener(CustomGridView.ActionListener actionListener) {
        this._viewAction = actionListener;
    }

    public void setLoop(boolean _loop) {
        this._loop = _loop;
    }

    /**
     * Returns the on-screen child when pos is visible, and otherwise asks the adapter for a new
     * view with no convertView. Example: with first visible position 12 and 8 children, positions
     * 12 to 19 map to child indexes 0 to 7, and position 25 gets a fresh view.
     */
    public View getViewByPosition(int pos) {
        int firstListItemPosition = this.getFirstVisiblePosition();
        int lastListItemPosition = this.getFirstVisiblePosition() + this.getChildCount() - 1;

        if (pos < firstListItemPosition || pos > lastListItemPosition ) {
            return getAdapter().getView(pos, null, this);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return this.getChildAt(childIndex);
        }
    }
}
