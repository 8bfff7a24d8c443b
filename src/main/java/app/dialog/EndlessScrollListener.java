package app.dialog;

import android.widget.AbsListView;

/**
 * Asks for the next page once the list comes within visibleThreshold items of its end, once per
 * page: no new request until the list has grown. When scrolling comes to rest near the end, with
 * no page pending, setFlipOffsetPixel gets the scroll offset instead.
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {
    public interface ScrollCallback {
    }

    public ScrollCallback scrollCallback;
    public int currentPage;
    public int visibleThreshold;
    public int startPage;
    public int previousTotal;
    public boolean loading;

    public EndlessScrollListener(int visibleThreshold, int startPage) {
        this.visibleThreshold = visibleThreshold;
        this.startPage = startPage;
        this.currentPage = startPage;
    }

    public abstract void onLoadMore(int page, int totalItemsCount);

    public void setFlipOffsetPixel(int offsetPx) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (totalItemCount < previousTotal) {
            // the list was reset
            currentPage = startPage;
            previousTotal = totalItemCount;
            loading = false;
        }
        if (loading && totalItemCount > previousTotal) {
            loading = false;
            previousTotal = totalItemCount;
            currentPage++;
        }
        if (!loading && totalItemCount > 0 && firstVisibleItem + visibleItemCount + visibleThreshold >= totalItemCount) {
            loading = true;
            previousTotal = totalItemCount;
            onLoadMore(currentPage + 1, totalItemCount);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE && !loading && view.getCount() > 0
                && view.getLastVisiblePosition() >= view.getCount() - 1) {
            loading = true;
            previousTotal = view.getCount();
            setFlipOffsetPixel(view.getScrollY());
        }
    }
}
